/*
 * Tracks connect and disconnect events of one bridge's MQTT client like BridgeConnectionListener,
 * but limits automatic reconnects instead of always retrying. onDisconnected decides whether to
 * reconnect from the reconnecting flag, the shutdown state and the reconnector's attempt count. It
 * sets a 20 second delay unless the flag is set, and records metrics and registry state on every
 * disconnect. The flag lives in an AtomicBoolean, so writes from setReconnecting are seen by the
 * callbacks. Failures show only in logs, metrics and the registry, since there is no completion
 * future.
 */
package bridge.listener;

import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt3.lifecycle.Mqtt3ClientReconnector;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientConnectedContext;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientReconnector;
import com.hivemq.client.util.TypeSwitch;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ConnectionEntity;

import bridge.metrics.BridgeMetrics;
import bridge.registry.ClientRegistry;
import bridge.lifecycle.BridgeConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingBridgeListener implements BridgeConnectionListenerContract {
    private static final @NotNull Logger logger = LoggerFactory.getLogger(RetryingBridgeListener.class);

    /**
     * When true, every disconnect reconnects, whatever the attempt count or shutdown state, and
     * the reconnector's delay is left unchanged.
     */
    private final @NotNull AtomicBoolean reconnecting = new AtomicBoolean(false);

    private final @NotNull BridgeMetrics metrics;
    private final @NotNull ClientRegistry status;
    private final @NotNull BridgeEntity bridge;
    private final @NotNull BridgeConfig extensionState;
    private final @NotNull ConnectionEntity connection;
    private final @NotNull String name;

    public RetryingBridgeListener(final @NotNull BridgeMetrics metrics, final @NotNull ClientRegistry status, final @NotNull BridgeEntity bridge, final @NotNull BridgeConfig extensionState, final @NotNull String name) {
        this.metrics = metrics;
        this.status = status;
        this.bridge = bridge;
        this.extensionState = extensionState;
        this.connection = bridge.getRemoteBrokerEntity().getConnectionEntity();
        this.name = name;
    }

    /**
     * Called when the connection to the remote bridge has been established successfully.
     *
     * @param clientConnectedContext the context on the connection event
     */
    @Override
    public void onConnected(final @NotNull MqttClientConnectedContext clientConnectedContext) {
        metrics.getConnectCounter().inc();
        metrics.getBridgeConnectCounter(bridge.getName(), name).inc();
        status.setConnected(name, connection.getHost() + ":" + connection.getPort());

        TypeSwitch.when(clientConnectedContext)
                .is(Mqtt5ClientConnectedContext.class, mqttClientConnectedContext -> {

                    // Logged at debug level, unlike the info line of BridgeConnectionListener.
                    logger.debug("Bridge Extension: Connected to bridge '{}', session present '{}'.",
                            bridge.getName(),
                            mqttClientConnectedContext.getConnAck()
                                    .isSessionPresent());
                });
    }

    /**
     * Called when the connection to the remote bridge is lost.
     *
     * @param clientDisconnectedContext the context on the disconnection event
     */
    @Override
    public void onDisconnected(final @NotNull MqttClientDisconnectedContext clientDisconnectedContext) {
        // always retry while the reconnecting flag is set, otherwise only below 9 attempts and while not shutting down
        final boolean reconnect = reconnecting.get() || (!extensionState.isShuttingDown() && clientDisconnectedContext.getReconnector().getAttempts() < 9);

        // Without the flag the next attempt waits 20 seconds. Outside shutdown, attempt 8 still
        // reconnects after that delay, while attempt 9 stops retrying.
        if (!reconnecting.get()) {
            clientDisconnectedContext.getReconnector()
                    .delay(20L, TimeUnit.SECONDS);
        }

        // The failure is logged only when a reconnect follows.
        if (reconnect) {
            final int attempts = clientDisconnectedContext.getReconnector()
                    .getAttempts();

            logger.debug("Bridge Extension: Connect to bridge '{}' failed for the {} time, reason {}", bridge
                    .getName(), attempts, clientDisconnectedContext.getCause()
                    .getMessage());

        }

        TypeSwitch.when(clientDisconnectedContext.getReconnector())
                .is(Mqtt5ClientReconnector.class, mqtt5ClientReconnector -> {
                    if (bridge.getRemoteToken() != null) {
                        mqtt5ClientReconnector.connectWith()
                                .userProperties()
                                .add("hmq-bridge-token", bridge.getRemoteToken())
                                .applyUserProperties()
                                .applyConnect();
                    }
                    // Passing false cancels the automatic reconnect, so the token property set
                    // just above only matters when a reconnect happens.
                    mqtt5ClientReconnector.reconnect(reconnect);
                })
                .is(Mqtt3ClientReconnector.class, mqtt3ClientReconnector -> mqtt3ClientReconnector.reconnect(reconnect));

        // Unlike BridgeConnectionListener, metrics and registry are updated even while shutting
        // down.
        metrics.getDisconnectCounter().inc();
        metrics.getBridgeDisconnectCounter(bridge.getName(), name).inc();
        status.setDisconnected(name, clientDisconnectedContext.getCause()
                .getMessage(), connection.getHost() + ":" + connection.getPort());
    }

    @Override
    public void setReconnecting(final boolean reconnecting) {
        // Takes effect at the next disconnect callback, which reads the flag.
        this.reconnecting.set(reconnecting);
    }


}

/*
 * Reacts to connect and disconnect events of one bridge's MQTT client by updating metrics, the
 * client registry and the log, and by steering the client's automatic reconnect. onConnected
 * records a success. onDisconnected records the failure, reconnects unless the extension is
 * shutting down, and fails the completion future when the reconnector reports two attempts. Both
 * callbacks report to the registry under the given name with the remote host and port, and bump
 * both a global and a per-bridge counter. The reconnecting flag from the contract has no effect
 * here.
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

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeConnectionListener implements BridgeConnectionListenerContract {
    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeConnectionListener.class);

    private final @NotNull BridgeMetrics metrics;
    private final @NotNull ClientRegistry status;
    private final @NotNull BridgeEntity bridge;
    private final @NotNull BridgeConfig extensionState;
    private final @NotNull ConnectionEntity connection;
    /**
     * Only completed exceptionally by this class, on the disconnect whose reconnector reports two
     * attempts.
     */
    private final @NotNull CompletableFuture<Void> completion;
    private final @NotNull String name;

    public BridgeConnectionListener(final @NotNull BridgeMetrics metrics, final @NotNull ClientRegistry status, final @NotNull BridgeEntity bridge, final @NotNull BridgeConfig extensionState, final @NotNull CompletableFuture<Void> completion, final @NotNull String name) {
        this.metrics = metrics;
        this.status = status;
        this.bridge = bridge;
        this.extensionState = extensionState;
        // Host and port for every registry update are read from this entity.
        this.connection = bridge.getRemoteBrokerEntity()
                .getConnectionEntity();
        this.completion = completion;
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
        // The registry is keyed by name, while the per-bridge counter takes both the bridge name
        // and name.
        status.setConnected(name, connection.getHost() + ":" + connection.getPort());
        // Only MQTT 5 contexts produce a log line, because the session-present flag is read from
        // the MQTT 5 ConnAck; MQTT 3 connects are counted without logging.
        TypeSwitch.when(clientConnectedContext)
                .is(Mqtt5ClientConnectedContext.class, mqttClientConnectedContext -> {

                    logger.info("Bridge Extension: Connected to bridge '{}', session present '{}'.",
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
        // During shutdown nothing is recorded and the automatic reconnect is cancelled, so the
        // client stays disconnected.
        if (extensionState.isShuttingDown()) {
            clientDisconnectedContext.getReconnector().reconnect(false);
            return;
        }

        final int attempts = clientDisconnectedContext.getReconnector()
                .getAttempts();

        // Exactly two attempts fails the future with the disconnect cause; calling
        // completeExceptionally on an already completed future has no effect.
        if (attempts == 2) {

            completion.completeExceptionally(clientDisconnectedContext.getCause());
        }

        logFailure(clientDisconnectedContext, attempts);

        // Outside shutdown every disconnect asks for a reconnect. For MQTT 5 with a remote token
        // set, the next CONNECT first gets a hmq-bridge-token user property carrying it.
        TypeSwitch.when(clientDisconnectedContext.getReconnector())
                .is(Mqtt5ClientReconnector.class, mqtt5ClientReconnector -> {
                    if (bridge.getRemoteToken() != null) {
                        mqtt5ClientReconnector.connectWith()
                                .userProperties()
                                .add("hmq-bridge-token", bridge.getRemoteToken())
                                .applyUserProperties()
                                .applyConnect();
                    }
                    mqtt5ClientReconnector.reconnect(true);
                })
                .is(Mqtt3ClientReconnector.class, mqtt3ClientReconnector -> mqtt3ClientReconnector.reconnect(true));

        // Counters and registry are updated after the reconnect is scheduled and are skipped
        // entirely during shutdown.
        metrics.getDisconnectCounter().inc();
        metrics.getBridgeDisconnectCounter(bridge.getName(), name).inc();
        status.setDisconnected(name, clientDisconnectedContext.getCause()
                .getMessage(), connection.getHost() + ":" + connection.getPort());
    }

    /**
     * Uses the most specific reason available. When the disconnect cause's own cause is a
     * ConnectException or UnknownHostException, that inner cause is used; otherwise the disconnect
     * cause's message is used. For an unknown host H the reason reads "host 'H' is unknown.".
     */
    private void logFailure(final @NotNull MqttClientDisconnectedContext clientDisconnectedContext, final int attempts) {
        final String error = clientDisconnectedContext.getCause()
                .getMessage();
        final Throwable cause = clientDisconnectedContext.getCause()
                .getCause();

        if (cause instanceof ConnectException) {
            final String reason = cause.getMessage();
            logger.warn("Bridge Extension: Connect to bridge '{}' failed for the {} time, reason: {}", bridge
                    .getName(), attempts, reason);
        } else if (cause instanceof UnknownHostException) {
            final String reason = "host '" + (cause.getMessage() + "' is unknown.");
            logger.warn("Bridge Extension: Connect to bridge '{}' failed for the {} time, reason: {}", bridge
                    .getName(), attempts, reason);
        } else { // fallback message
            logger.warn("Bridge Extension: Connect to bridge '{}' failed for the {} time, reason: {}", bridge
                    .getName(), attempts, error);
        }
    }

    /**
     * Ignored: this listener reconnects on every disconnect outside shutdown, whatever the flag.
     */
    @Override
    public void setReconnecting(final boolean reconnecting) {}

}

/*
 * Builds one bridge client per call from a BridgeEntity. createClient chooses the connection
 * listener from the blocking-start flag, registers it as both connected and disconnected listener,
 * and adds TLS and websocket settings when they are switched on. It then branches on the MQTT
 * version: 3.1.1 yields a BridgeMqtt3Client and any other version a BridgeMqttClient. The connect
 * future made here goes to the client and, in the blocking case, also to the listener. Every
 * listener it makes shares the same metrics, client registry and lifecycle state.
 */
package bridge.client;

import bridge.lifecycle.BridgeConfig;
import bridge.listener.BridgeConnectionListener;
import bridge.listener.BridgeConnectionListenerContract;
import bridge.listener.RetryingBridgeListener;
import bridge.metrics.BridgeMetrics;
import bridge.registry.ClientRegistry;
import bridge.tls.TlsManagerFactories;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.MqttClientSslConfig;
import com.hivemq.client.mqtt.MqttClientSslConfigBuilder;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ConnectionEntity;
import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;
import com.hivemq.extensions.bridge.configuration.entity.WebsocketEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.TlsEntity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the MQTT client of a bridge from its connection, TLS, websocket and authentication settings.
 * A blocking start uses a listener that fails the connect at its second attempt, otherwise one that
 * gives up after a number of retries.
 */
@Singleton
public class BridgeClientFactory {

    private final @NotNull BridgeMetrics metrics;
    private final @NotNull ClientRegistry registry;
    /**
     * The lifecycle state; listeners read it so they stop reconnecting once the extension is
     * shutting down.
     */
    private final @NotNull BridgeConfig extensionState;
    private final @NotNull TlsManagerFactories tlsManagerFactories;

    @Inject
    public BridgeClientFactory(
            final @NotNull BridgeMetrics metrics,
            final @NotNull ClientRegistry registry,
            final @NotNull BridgeConfig extensionState,
            final @NotNull TlsManagerFactories tlsManagerFactories) {
        this.metrics = metrics;
        this.registry = registry;
        this.extensionState = extensionState;
        this.tlsManagerFactories = tlsManagerFactories;
    }

    public @NotNull BridgeClient createClient(
            final @NotNull String clientId, final @NotNull BridgeEntity bridge, final boolean blockingStart) {
        final CompletableFuture<Void> connectFuture = new CompletableFuture<>();
        // Only the blocking listener gets the connect future. With a non-blocking start, the
        // future completes only through the client's own connect callback.
        final BridgeConnectionListenerContract listener = blockingStart ?
                new BridgeConnectionListener(metrics, registry, bridge, extensionState, connectFuture, clientId) :
                new RetryingBridgeListener(metrics, registry, bridge, extensionState, clientId);

        final RemoteBrokerEntity remoteBroker = bridge.getRemoteBrokerEntity();
        final ConnectionEntity connection = remoteBroker.getConnectionEntity();
        final MqttClientBuilder builder = MqttClient.builder()
                .identifier(clientId)
                .serverHost(connection.getHost())
                .serverPort(connection.getPort())
                // the delays between reconnects, unless the listener sets its own
                .automaticReconnectWithDefaultConfig()
                .addConnectedListener(listener)
                .addDisconnectedListener(listener);

        final TlsEntity tls = remoteBroker.getTlsEntity();
        // Boolean.TRUE.equals treats a null flag as off, so TLS applies only when it is explicitly
        // enabled; the websocket check below works the same way.
        if (tls != null && Boolean.TRUE.equals(tls.isEnabled())) {
            builder.sslConfig(buildSslConfig(remoteBroker, clientId));
        }
        final WebsocketEntity websocket = connection.getWebsocketEntity();
        if (websocket != null && Boolean.TRUE.equals(websocket.isEnabled())) {
            // Only the server path is set; every other websocket setting keeps the client's
            // default.
            builder.webSocketConfig().serverPath(websocket.getServerPath()).applyWebSocketConfig();
        }

        // The password is encoded as UTF-8 bytes. It is used only together with a user, because
        // simple auth is applied only when a user is set.
        final byte[] password = bridge.getRemotePassword() == null ?
                null : bridge.getRemotePassword().getBytes(StandardCharsets.UTF_8);
        // Any version other than V_3_1_1 falls through to the MQTT 5 branch below.
        if (bridge.getMqttEntity().getMqttVersion() == MqttVersion.V_3_1_1) {
            final Mqtt3ClientBuilder mqtt3Builder = builder.useMqttVersion3();
            if (bridge.getRemoteUser() != null) {
                mqtt3Builder.simpleAuth().username(bridge.getRemoteUser()).password(password).applySimpleAuth();
            }
            return new BridgeMqtt3Client(mqtt3Builder.buildAsync(), connectFuture, listener, clientId);
        }
        final Mqtt5ClientBuilder mqtt5Builder = builder.useMqttVersion5();
        if (bridge.getRemoteUser() != null) {
            mqtt5Builder.simpleAuth().username(bridge.getRemoteUser()).password(password).applySimpleAuth();
        }
        return new BridgeMqttClient(mqtt5Builder.buildAsync(), connectFuture, listener, clientId);
    }

    /**
     * Key and trust managers are created for each client id; cipher suites and protocols come from
     * the remote broker's settings.
     */
    private @NotNull MqttClientSslConfig buildSslConfig(
            final @NotNull RemoteBrokerEntity remoteBroker, final @NotNull String clientId) {
        final MqttClientSslConfigBuilder sslConfig = MqttClientSslConfig.builder()
                .keyManagerFactory(tlsManagerFactories.createKeyManagerFactory(remoteBroker, clientId))
                .trustManagerFactory(tlsManagerFactories.createTrustManagerFactory(remoteBroker, clientId))
                .cipherSuites(tlsManagerFactories.getCipherSuites(remoteBroker))
                .protocols(tlsManagerFactories.getProtocols(remoteBroker));
        // When hostname verification is switched off, a verifier built with the configured host
        // replaces the default one.
        if (!remoteBroker.getTlsEntity().isVerifyHostname()) {
            sslConfig.hostnameVerifier(new AllowAllHostnameVerifier(remoteBroker.getConnectionEntity().getHost()));
        }
        return sslConfig.build();
    }
}

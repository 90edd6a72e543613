/*
 * Adapts an MQTT 3 async client to BridgeClient. connect builds a CONNECT from the bridge's
 * clean-start and keep-alive settings and lets the keep-alive and send-maximum limiters adjust it.
 * The connect callback completes the future shared with the factory and listener, or fails it with
 * a ConnectionFailedException after counting the failure both overall and per bridge and client.
 * publish copies topic, payload and QoS, takes retain from the caller and ignores the hop count.
 * setEnabled passes the reconnect switch on to the listener.
 */
package bridge.client;

import bridge.exception.ConnectionFailedException;
import bridge.listener.BridgeConnectionListenerContract;
import bridge.metrics.BridgeMetrics;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link BridgeClient} to connect, disconnect and publish to an MQTT 3.1.1
 * broker. MQTT 3 has no user properties, so neither the hop count nor the token is sent.
 */
public class BridgeMqtt3Client extends BridgeClient {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(BridgeMqtt3Client.class);
    private final @NotNull Mqtt3AsyncClient client;

    BridgeMqtt3Client(
            final @NotNull Mqtt3AsyncClient client,
            final @NotNull CompletableFuture<Void> connectFuture,
            final @NotNull BridgeConnectionListenerContract listener,
            final @NotNull String clientId) {
        super(connectFuture, listener, clientId);
        this.client = client;
    }

    @Override
    public @NotNull CompletableFuture<Void> connect(
            final @NotNull BridgeMetrics metricHolder, final @NotNull BridgeEntity bridge) {
        // The clean-start setting maps onto the MQTT 3 clean-session flag.
        final Mqtt3ConnectBuilder builder = Mqtt3Connect.builder()
                .cleanSession(bridge.getMqttEntity().isCleanStart())
                .keepAlive(bridge.getMqttEntity().getKeepAlive());
        KeepAliveLimiter.limitKeepAlive(bridge, builder);
        final Mqtt3ConnectRestrictionsBuilder restrictionsBuilder = Mqtt3ConnectRestrictions.builder();
        SendMaximumLimiter.limitSendMaximum(bridge, restrictionsBuilder);

        // Returns the shared connectFuture, not the client's own future. A CompletableFuture
        // completes only once, so if the listener completes it first, this callback's later
        // completion is ignored.
        client.connect(builder.restrictions(restrictionsBuilder.build()).build()).whenComplete((connAck, throwable) -> {
            if (connAck != null) {
                connectFuture.complete(null);
            }
            if (throwable != null) {
                LOGGER.error("Bridge Extension: Could not connect bridging MQTT client: {}", clientId, throwable);
                metricHolder.getConnectFailedCounter().inc();
                metricHolder.getBridgeConnectFailedCounter(bridge.getName(), clientId).inc();
                // A refused CONNACK yields "Remote broker refused the connection, return code: "
                // followed by its return code; any other failure keeps the cause's message.
                connectFuture.completeExceptionally(throwable instanceof Mqtt3ConnAckException ?
                        new ConnectionFailedException("Remote broker refused the connection, return code: " +
                                ((Mqtt3ConnAckException) throwable).getMqttMessage().getReturnCode()) :
                        new ConnectionFailedException(throwable.getMessage()));
            }
        });
        return connectFuture;
    }

    @Override
    public void disconnectBlocking() {
        // Skipped in any other state, so nothing is sent for a client that never connected or is
        // already disconnected.
        if (client.getState().isConnectedOrReconnect()) {
            client.toBlocking().disconnect();
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> disconnectAsync() {
        // Unlike the blocking variant, this does not check the client's state first.
        return client.disconnect();
    }

    @Override
    public @NotNull CompletableFuture<Void> publish(
            final @NotNull PublishPacket publishPacket,
            final @NotNull MqttTopic mqttTopic,
            final boolean retain,
            final @Nullable Integer hopCount) {
        final Mqtt3Publish publish = Mqtt3Publish.builder()
                .topic(mqttTopic)
                .payload(publishPacket.getPayload().orElse(null))
                .qos(Objects.requireNonNull(MqttQos.fromCode(publishPacket.getQos().getQosNumber())))
                .retain(retain)
                .build();
        // Drops the publish result, so callers see only completion or failure.
        return client.publish(publish).thenApply(published -> null);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only toggles reconnecting on the listener; it does not disconnect the client.
        listener.setReconnecting(enabled);
    }
}

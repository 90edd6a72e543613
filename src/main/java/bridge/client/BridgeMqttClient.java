/*
 * Wraps an asynchronous MQTT 5 client as a bridge client. connect builds a CONNECT from the bridge
 * configuration, where KeepAliveLimiter and SendMaximumLimiter may override configured values, and
 * turns the library's result into the connect future handed in at construction, counting failures
 * in the metrics. publish converts an extension PublishPacket into an MQTT 5 publish and maps the
 * library's publish result onto a new future. setEnabled controls reconnecting through the shared
 * connection listener.
 */
package bridge.client;

import bridge.exception.ConnectionFailedException;
import bridge.listener.BridgeConnectionListenerContract;
import bridge.metrics.BridgeMetrics;
import bridge.property.PropertyMapper;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5Disconnect;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link BridgeClient} to connect, disconnect and publish to an MQTT 5 Broker.
 *
 */
public class BridgeMqttClient extends BridgeClient {

           private static final @NotNull Logger LOGGER         = LoggerFactory.getLogger(BridgeMqttClient.class);
           private final @NotNull        Mqtt5AsyncClient            client;

    /**
     * Constructor for the BridgeClient.
     *
     * @param client        the internal client which this class wraps.
     * @param connectFuture which indicates if bridge is connected or not.
     * @param listener      the connection listener of the bridge.
     * @param clientId      the id of the client.
     */
    BridgeMqttClient(
            final @NotNull Mqtt5AsyncClient client,
            final @NotNull CompletableFuture<Void> connectFuture,
            final @NotNull BridgeConnectionListenerContract listener,
            final @NotNull String clientId) {
        // The superclass keeps the connect future, listener and client id, which are used below as
        // the fields connectFuture, listener and clientId.
        super(connectFuture, listener, clientId);
        this.client = client;
    }

    /** {@inheritDoc} */
    @Override
    public @NotNull CompletableFuture<Void> connect(
            final @NotNull BridgeMetrics metricHolder,
            final @NotNull BridgeEntity bridge) {

        final Mqtt5Connect connect = buildConnect(bridge);

        // Returns the same future given to the constructor on every call; completing a future that
        // is already complete has no effect, so only the first outcome sticks.
        client.connect(connect).whenComplete((connAck, throwable) -> {
            if (connAck != null) {
                connectFuture.complete(null);
            }
            if (throwable != null) {
                // A broker rejection in the CONNACK is logged with its reason code and counted in
                // both the global and the per-bridge, per-client failure counters before the
                // future fails with that reason code.
                if (throwable instanceof Mqtt5ConnAckException) {
                    final Mqtt5ConnAck mqttMessage = ((Mqtt5ConnAckException) throwable).getMqttMessage();
                    LOGGER.error("Bridge Extension: Could not connect bridging MQTT client: {} - reason code: {}", clientId, mqttMessage.getReasonCode());

                    metricHolder.getConnectFailedCounter().inc();
                    metricHolder.getBridgeConnectFailedCounter(bridge.getName(), clientId).inc();

                    connectFuture.completeExceptionally(new ConnectionFailedException(mqttMessage.getReasonCode()));
                } else {
                    // Any other failure, such as a network error, is counted in the same two
                    // counters, and the future fails with the throwable's message.
                    LOGGER.error("Bridge Extension: Could not connect bridging MQTT client: {}", clientId, throwable);
                    metricHolder.getConnectFailedCounter().inc();
                    metricHolder.getBridgeConnectFailedCounter(bridge.getName(), clientId).inc();

                    connectFuture.completeExceptionally(new ConnectionFailedException(throwable.getMessage()));
                }
            }
        });
        return connectFuture;
    }

    /**{@inheritDoc} **/
    @Override
    public void disconnectBlocking() {
        // Does nothing unless the client is connected or reconnecting. The DISCONNECT carries a
        // session expiry interval of 0, which under MQTT 5 ends the session when the connection
        // closes.
        if (client.getState().isConnectedOrReconnect()) {
            client.toBlocking().disconnect(Mqtt5Disconnect.builder().sessionExpiryInterval(0).build());
        }
    }

    /** {@inheritDoc} **/
    @Override
    public @NotNull CompletableFuture<Void> disconnectAsync() {
        // Unlike disconnectBlocking, this does not check the client state and sends a DISCONNECT
        // without a session expiry override.
        return client.disconnect();
    }


    /** {@inheritDoc} */
    @Override
    public @NotNull CompletableFuture<Void> publish(
            final @NotNull PublishPacket publishPacket,
            final @NotNull MqttTopic mqttTopic,
            final boolean retain,
            final @Nullable Integer hopCount) {

        final Mqtt5Publish mqtt5Publish = buildPublish(publishPacket, mqttTopic, retain, hopCount);

        // A separate future is used because the library can deliver a publish result that carries
        // an error, and that case has to fail this future too.
        final CompletableFuture<Void> future = new CompletableFuture<>();
        client.publish(mqtt5Publish).whenComplete((publishResult, throwable) -> {
            if (publishResult != null) {
                if (publishResult.getError().isEmpty()) {
                    future.complete(null);
                } else {
                    future.completeExceptionally(publishResult.getError().get());
                }
            } else {
                future.completeExceptionally(throwable);
            }
        });

        return future;
    }

    private @NotNull Mqtt5Publish buildPublish(
            final @NotNull PublishPacket publishPacket,
            final @NotNull MqttTopic mqttTopic,
            final boolean retain,
            final @Nullable Integer hopCount) {

        // Absent optional properties are passed to the builder as null. QoS is mapped by its
        // number, and requireNonNull throws if the number has no MQTT QoS.
        final Mqtt5PublishBuilder.Complete complete = Mqtt5Publish.builder()
                .topic(mqttTopic)
                .payload(publishPacket.getPayload().orElse(null))
                .qos(Objects.requireNonNull(MqttQos.fromCode(publishPacket.getQos().getQosNumber())))
                .contentType(publishPacket.getContentType().orElse(null))
                .correlationData(publishPacket.getCorrelationData().orElse(null))
                .responseTopic(publishPacket.getResponseTopic().orElse(null))
                .retain(retain)

                .payloadFormatIndicator(PropertyMapper.mapPayloadFormatIndicator(publishPacket.getPayloadFormatIndicator().orElse(null)));

        // When a hop count is given it is added alongside the copied user properties; otherwise
        // only the packet's own user properties are copied.
        if (hopCount != null) {
            complete.userProperties(PropertyMapper.mapUserProperties(publishPacket.getUserProperties(), hopCount));
        } else {
            complete.userProperties(PropertyMapper.mapUserProperties(publishPacket.getUserProperties()));
        }

        // the message expiry interval has to fit into an unsigned 32-bit integer
        if (publishPacket.getMessageExpiryInterval().isPresent() && publishPacket.getMessageExpiryInterval().get() < 4294967296L) {
            // The expiry is passed on as is, e.g. 4294967295 is kept.
            complete.messageExpiryInterval(publishPacket.getMessageExpiryInterval().get());
        } else {
            // Reached when there is no expiry or it is 4294967296 or more; either way the message
            // gets no expiry instead of a capped value.
            complete.noMessageExpiry();
        }

        return complete.build();
    }

    @NotNull
    protected Mqtt5Connect buildConnect(final @NotNull BridgeEntity bridge) {
        // Keep-alive is set from the configuration first so that the limiter can overwrite it
        // afterwards.
        final Mqtt5ConnectBuilder builder = Mqtt5Connect.builder()
                .cleanStart(bridge.getMqttEntity().isCleanStart())
                .keepAlive(bridge.getMqttEntity().getKeepAlive())
                                .sessionExpiryInterval(bridge.getMqttEntity().getSessionExpiry());

        // Must run after keepAlive is set, because it replaces an out-of-range value with 60 on
        // the same builder.
        KeepAliveLimiter.limitKeepAlive(bridge, builder);

        // The remote token is sent as the user property "hmq-bridge-token" only when one is
        // configured.
        if (bridge.getRemoteToken() != null) {
            builder.userProperties()
                    .add("hmq-bridge-token", bridge.getRemoteToken())
                    .applyUserProperties();
        }
        final Mqtt5ConnectRestrictionsBuilder restrictionsBuilder = Mqtt5ConnectRestrictions.builder();

        // May leave the restrictions builder untouched, in which case the library's default send
        // maximum applies.
        SendMaximumLimiter.limitSendMaximum(bridge, restrictionsBuilder);

        return builder.restrictions(restrictionsBuilder.build()).build();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Enabling or disabling the client only switches reconnecting on or off in the listener;
        // it does not connect or disconnect by itself.
        listener.setReconnecting(enabled);
    }

    public @NotNull Mqtt5AsyncClient getClient() {
        return client;
    }
}

package bridge.client;

import bridge.listener.BridgeConnectionListenerContract;
import bridge.metrics.BridgeMetrics;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import java.util.concurrent.CompletableFuture;

/**
 * A client of a bridge that connects to the remote broker and publishes to it.
 */
public abstract class BridgeClient {

    /**
     * Completes when the client is connected, or fails when it can't connect.
     */
    protected final @NotNull CompletableFuture<Void> connectFuture;
    /**
     * In a blocking start the listener completes the same future as the client's own connect. A
     * CompletableFuture completes only once, so whichever finishes first decides the result.
     */
    protected final @NotNull BridgeConnectionListenerContract listener;
    /**
     * Also the MQTT client identifier, and a key in the metrics and the registry.
     */
    protected final @NotNull String clientId;

    protected BridgeClient(
            final @NotNull CompletableFuture<Void> connectFuture,
            final @NotNull BridgeConnectionListenerContract listener,
            final @NotNull String clientId) {
        this.connectFuture = connectFuture;
        this.listener = listener;
        this.clientId = clientId;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    /**
     * Connects to the bridge's remote broker and counts failed connects.
     */
    public abstract @NotNull CompletableFuture<Void> connect(@NotNull BridgeMetrics metrics, @NotNull BridgeEntity bridge);

    /**
     * Called from stop() after setEnabled(false), so the listener no longer reconnects once the
     * client drops.
     */
    public abstract void disconnectBlocking();

    public abstract @NotNull CompletableFuture<Void> disconnectAsync();

    /**
     * Publishes to the given remote topic; a non-null hop count is set as the hop-count user property.
     */
    public abstract @NotNull CompletableFuture<Void> publish(
            @NotNull PublishPacket publishPacket,
            @NotNull MqttTopic mqttTopic,
            boolean retain,
            @Nullable Integer hopCount);

    /**
     * True makes the client's listener keep reconnecting.
     */
    public abstract void setEnabled(boolean enabled);
}

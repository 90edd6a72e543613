/*
 * Turns the outcome of each bridged message and each subscribe attempt of one bridge into metric
 * updates, for the forwarder and the subscriber to call. Each method first resolves the client
 * identifier, using "Unknown Client" when the client's config has none. It then updates per-bridge
 * metrics where they exist, a counter per bridge and client, and a total counter in the shared
 * metrics object.
 */
package bridge.forward;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import bridge.metrics.BridgeMetrics;

/**
 * This class adds metrics for the clients.
 */
public class BridgeClientMetrics {

    /**
     * Only its name is read, and it becomes the bridge segment of every per-bridge metric name.
     */
    @NotNull
    private final BridgeEntity bridgeEntity;

    @NotNull
    private final BridgeMetrics metrics;

    BridgeClientMetrics(@NotNull final BridgeEntity bridgeEntity, @NotNull final BridgeMetrics metrics) {
        this.bridgeEntity = bridgeEntity;
        this.metrics = metrics;
    }

    /**
     * start is a wall-clock millisecond timestamp taken by the caller, and the histogram gets the
     * elapsed time: start 1000 and finish 1042 record 42. Only publish outcomes feed a per-bridge
     * meter and duration; the subscribe methods below update counters only.
     */
    void recordPublishSuccess(@NotNull final Mqtt5AsyncClient client, final long start) {
        final long finished = System.currentTimeMillis();
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client"));
        metrics.getSubscribedMessageDuration(bridgeEntity.getName()).update(finished - start);
        metrics.getSubscribedMessageMeter(bridgeEntity.getName()).mark();
        metrics.getBridgeSubscribedMessageCounter(bridgeEntity.getName(), clientId.toString()).inc();
        metrics.getSubscribedMessageCounter().inc();
    }

    void recordPublishFailure(@NotNull final Mqtt5AsyncClient client) {
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client"));
        metrics.getSubscribedMessageFailedMeter(bridgeEntity.getName()).mark();
        metrics.getBridgeSubscribedMessageFailedCounter(bridgeEntity.getName(), clientId.toString()).inc();
        metrics.getSubscribedMessageFailedCounter().inc();
    }

    void recordSubscribeSuccess(@NotNull final Mqtt5AsyncClient client) {
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client"));
        metrics.getSubscribeCounter().inc();
        metrics.getBridgeSubscribeCounter(bridgeEntity.getName(), clientId.toString()).inc();
    }

    void recordSubscribeFailure(@NotNull final Mqtt5AsyncClient client) {
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client"));
        metrics.getSubscribeFailedCounter().inc();
        metrics.getBridgeSubscribeFailedCounter(bridgeEntity.getName(), clientId.toString()).inc();
    }
}

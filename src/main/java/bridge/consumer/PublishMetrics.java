/*
 * Binds one bridge to the shared metrics registry, so consumers record an excluded, published or
 * failed message with a single call. Each call updates per-bridge metrics, per-client counters
 * where a client id is given, and a global counter.
 */
package bridge.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

public class PublishMetrics {
    private final @NotNull BridgeEntity bridgeEntity;

    private final @NotNull bridge.metrics.BridgeMetrics metrics;

    PublishMetrics(@NotNull BridgeEntity bridgeEntity, @NotNull bridge.metrics.BridgeMetrics metrics) {
        this.bridgeEntity = bridgeEntity;
        this.metrics = metrics;
    }

    void markExcluded() {
        metrics.getExcludeMeter(bridgeEntity.getName()).mark();

        metrics.getBridgeExcludeCounter(bridgeEntity.getName()).inc();

        metrics.getExcludeCounter().inc();
    }

    /**
     * startTime must come from System.currentTimeMillis, captured before publishing. A start of
     * 1000 and a stop of 1250 record a duration of 250 ms.
     */
    void markPublished(final @NotNull String clientId, long startTime) {
        long stopTime = System.currentTimeMillis();
        metrics.getPublishDuration(bridgeEntity.getName()).update(stopTime - startTime);
        metrics.getPublishMeter(bridgeEntity.getName()).mark();
        metrics.getBridgeClientPublishCounter(bridgeEntity.getName(), clientId).inc();

        metrics.getPublishCounter().inc();
    }

    /**
     * Counted per bridge and per client id, so failures can be traced to the client that
     * published.
     */
    void markPublishFailed(final @NotNull String clientId) {
        metrics.getPublishFailedMeter(bridgeEntity.getName()).mark();

        metrics.getBridgeClientPublishFailedCounter(bridgeEntity.getName(), clientId).inc();

        metrics.getPublishFailedCounter().inc();
    }
}

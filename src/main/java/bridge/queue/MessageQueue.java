package bridge.queue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import io.github.bucket4j.AsyncScheduledBucket;
import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket4j;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One token bucket per bridge that throttles its outbound PUBLISHes, and one per AWS bridge for its
 * retained PUBLISHes.
 */
@Singleton
public class MessageQueue {

    /**
     * Retained PUBLISHes per second that an AWS remote broker accepts from one connection.
     */
    static final int AWS_RETAINED_PUBLISH_RATE = 20;

    /**
     * Keyed by the bridge entity. Entries are never removed, and the rate is read once, when the
     * bucket is created.
     */
    private final @NotNull Map<BridgeEntity, AsyncScheduledBucket> buckets = new ConcurrentHashMap<>();
    private final @NotNull Map<BridgeEntity, AsyncScheduledBucket> retainedBuckets = new ConcurrentHashMap<>();

    @Inject
    public MessageQueue() {
    }

    /**
     * The bucket of the bridge's outbound publish rate limit (PUBLISHes per second, 0 is no limit).
     */
    public @NotNull AsyncScheduledBucket getBucket(final @NotNull BridgeEntity bridge) {
        return buckets.computeIfAbsent(bridge,
                b -> createBucket(b.getMqttEntity().getFlowControlEntity().getPublishRateMaximum()));
    }

    public @NotNull AsyncScheduledBucket getRetainedBucket(final @NotNull BridgeEntity bridge) {
        return retainedBuckets.computeIfAbsent(bridge, b -> createBucket(AWS_RETAINED_PUBLISH_RATE));
    }

    private static @NotNull AsyncScheduledBucket createBucket(final int publishesPerSecond) {
        // A limit of 0 or below gets a bucket so large it never throttles: about 4.6e18 tokens,
        // refilled at one token per nanosecond, over about 146 years. By contrast, a limit of 5
        // gives 5 tokens, refilled at 5 per second.
        final Bandwidth bandwidth = publishesPerSecond > 0 ?
                Bandwidth.simple(publishesPerSecond, Duration.ofSeconds(1)) :
                Bandwidth.simple(Long.MAX_VALUE / 2, Duration.ofNanos(Long.MAX_VALUE / 2));
        return Bucket4j.builder().addLimit(bandwidth).build().asAsyncScheduler();
    }
}

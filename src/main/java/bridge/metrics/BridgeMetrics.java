/*
 * Gives the bridge extension access to its metrics, all of which live in one MetricRegistry under
 * a fixed two-segment prefix. Every lookup goes through the registry by name, which returns the
 * existing metric after the first request. Callers such as the client metrics recorder can
 * therefore fetch the same metric on each event and still update a single instance. Names are
 * built from the bridge name, and for client-level counters from the client id as well.
 */
package bridge.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

/**
 * Only the total metrics are initialized in the constructor; metrics per bridge and per client
 * are created on request.
 */
public class BridgeMetrics {

    /**
     * Kept for the per-bridge and per-client lookups. The metrics live in the registry, not in
     * this object, so two instances over one registry share every metric.
     */
    @NotNull
    private final MetricRegistry registry;

    /**
     * Each total counter field is set once in the constructor and never replaced, so its getter
     * returns the same object for the life of this instance.
     */
    @NotNull
    private final Counter connectCounter;

    @NotNull
    private final Counter disconnectCounter;

    @NotNull
    private final Counter publishCounter;

    @NotNull
    private final Counter excludeCounter;

    @NotNull
    private final Counter subscribeCounter;

    /**
     * Incremented by the client metrics recorder once for each forwarded message that the local
     * publish completed, alongside the per-bridge meter and the per-client counter.
     */
    @NotNull
    private final Counter subscribedMessageCounter;

    @NotNull
    private final Counter connectFailedCounter;

    @NotNull
    private final Counter publishFailedCounter;

    @NotNull
    private final Counter subscribeFailedCounter;

    @NotNull
    private final Counter subscribedMessageFailedCounter;

    @NotNull
    private final Counter loopPreventionDroppedCounter;

    /**
     * This constructor will initialize the total metrics over all bridges.
     *
     * @param registry for referencing metrics
     */
    @Inject
    public BridgeMetrics(@NotNull final MetricRegistry registry) {
        this.registry = registry;

        // MetricRegistry.name joins its parts with dots, so this registers the prefix followed by
        // total.connect.count. A name that is already present gives back the existing counter.
        connectCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.connect.count"));
        connectFailedCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.connect-failed.count"));
        disconnectCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.disconnect.count"));
        publishCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.publish.count"));
        publishFailedCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.publish-failed.count"));
        excludeCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.exclude.count"));
        // Counts subscribe attempts, not messages: it goes up once for each filter and client
        // whose subscribe returned a SUBACK.
        subscribeCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.subscribe.count"));
        subscribeFailedCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.subscribe-failed.count"));
        subscribedMessageCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.subscribed-message.count"));
        subscribedMessageFailedCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.subscribed-message-failed.count"));
        // The last part itself contains a dot, which simply adds another level to the dotted name.
        loopPreventionDroppedCounter = registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", "total.loop-prevention.publish-dropped.count"));
    }

    @NotNull
    public Counter getConnectCounter() {
        return connectCounter;
    }

    @NotNull
    public Counter getConnectFailedCounter() {
        return connectFailedCounter;
    }

    @NotNull
    public Counter getDisconnectCounter() {
        return disconnectCounter;
    }

    @NotNull
    public Counter getPublishCounter() {
        return publishCounter;
    }

    @NotNull
    public Counter getPublishFailedCounter() {
        return publishFailedCounter;
    }

    @NotNull
    public Counter getExcludeCounter() {
        return excludeCounter;
    }

    @NotNull
    public Counter getSubscribeCounter() {
        return subscribeCounter;
    }

    @NotNull
    public Counter getSubscribeFailedCounter() {
        return subscribeFailedCounter;
    }

    @NotNull
    public Counter getSubscribedMessageCounter() {
        return subscribedMessageCounter;
    }

    @NotNull
    public Counter getSubscribedMessageFailedCounter() {
        return subscribedMessageFailedCounter;
    }

    @NotNull
    public Counter getLoopPreventionDroppedCounter() {
        return loopPreventionDroppedCounter;
    }

    /**
     * Per-bridge names put the bridge name right after the prefix, so bridge b1 gives the prefix
     * followed by b1.publish.meter. A meter tracks counts and rates, while a histogram tracks the
     * spread of the values it is given.
     */
    @NotNull
    public Meter getPublishMeter(@NotNull final String bridgeName) {
        return registry.meter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "publish", "meter"));
    }

    @NotNull
    public Meter getPublishFailedMeter(@NotNull final String bridgeName) {
        return registry.meter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "publish-failed", "meter"));
    }

    @NotNull
    public Histogram getPublishDuration(@NotNull final String bridgeName) {
        // If a name is already registered as a different kind of metric, the registry throws
        // IllegalArgumentException instead of returning one.
        return registry.histogram(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "publish", "duration"));
    }

    @NotNull
    public Meter getExcludeMeter(@NotNull final String bridgeName) {
        return registry.meter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "exclude", "meter"));
    }

    @NotNull
    public Meter getSubscribedMessageMeter(@NotNull final String bridgeName) {
        return registry.meter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "subscribed-message", "meter"));
    }

    @NotNull
    public Meter getSubscribedMessageFailedMeter(@NotNull final String bridgeName) {
        return registry.meter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "subscribed-message-failed", "meter"));
    }

    /**
     * The client metrics recorder updates it with the milliseconds from taking the start time
     * until the local publish completes.
     */
    @NotNull
    public Histogram getSubscribedMessageDuration(@NotNull final String bridgeName) {
        return registry.histogram(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "subscribed-message", "duration"));
    }

    /**
     * Per-client names add the client id after the bridge name, so bridge b1 and client c1 give
     * the prefix followed by b1.c1.connect.count, and each client of a bridge gets its own
     * counter.
     */
    @NotNull
    public Counter getBridgeConnectCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "connect", "count"));
    }

    @NotNull
    public Counter getBridgeConnectFailedCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "connect-failed", "count"));
    }

    @NotNull
    public Counter getBridgeDisconnectCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "disconnect", "count"));
    }

    @NotNull
    public Counter getBridgeClientPublishCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "publish", "count"));
    }

    @NotNull
    public Counter getBridgeClientPublishFailedCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "publish-failed", "count"));
    }

    /**
     * Unlike the other Bridge counters, this one takes no client id and sits at the bridge level,
     * beside the exclude meter but ending in count.
     */
    @NotNull
    public Counter getBridgeExcludeCounter(@NotNull final String bridgeName) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "exclude", "count"));
    }

    @NotNull
    public Counter getBridgeSubscribeCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "subscribe", "count"));
    }

    @NotNull
    public Counter getBridgeSubscribeFailedCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "subscribe-failed", "count"));
    }

    @NotNull
    public Counter getBridgeSubscribedMessageCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "subscribed-message", "count"));
    }

    @NotNull
    public Counter getBridgeSubscribedMessageFailedCounter(@NotNull final String bridgeName, @NotNull final String clientId) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, clientId, "subscribed-message-failed", "count"));
    }

    /**
     * Bridge-level like the exclude counter. The forwarder increments it together with the total
     * loop-prevention counter each time it drops a message for an invalid or excessive hop count.
     */
    @NotNull
    public Counter getBridgeLoopPreventionDroppedCounter(@NotNull final String bridgeName) {
        return registry.counter(MetricRegistry.name("com.hivemq", "bridge-extension", bridgeName, "loop-prevention.publish-dropped", "count"));
    }
}

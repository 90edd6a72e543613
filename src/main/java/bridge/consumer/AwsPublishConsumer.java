/*
 * Forwards locally published MQTT messages to a remote broker through a single bridge client,
 * throttled by rate-limit buckets, and watches for publishes whose acknowledgements stall. consume
 * maps the local topic to a remote one and waits for a token from the main bucket. Messages whose
 * retain flag is kept must also get a token from the second bucket before forwardPublish sends
 * them. forwardPublish records each pending publish future with its start time in inFlight, and a
 * periodic scan started in the constructor disconnects the client once the oldest entry is too
 * old. The shared stopped flag makes incoming messages be cancelled, and each branch calls
 * async.resume when it is done with the message.
 */
package bridge.consumer;

import bridge.client.BridgeClient;
import bridge.registry.ClientRegistry;
import bridge.util.DestinationTopicMatcher;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.client.mqtt.exceptions.MqttSessionExpiredException;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import io.github.bucket4j.AsyncScheduledBucket;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer that handles outgoing PUBLISH messages for bridges to an AWS remote broker
 */
public class AwsPublishConsumer implements MessageConsumer {

    /**
     * Serves as both the scan period and the age limit: 15 seconds in nanoseconds. Because scans
     * run every 15s and the test is a strict greater-than, a stalled publish is caught 15 to 30
     * seconds after it starts. For example, a publish started 1s after construction is 14s old at
     * the 15s scan, which is not over the limit, and 29s old at the 30s scan, which triggers.
     */
    public static final long ackTimeoutNanos = Duration.ofSeconds(15).toNanos();
    private final @NotNull BridgeClient client;
    private final @NotNull BridgeEntity bridgeEntity;
    private final @NotNull ClientRegistry publishAuditor;
    private final @NotNull PublishMetrics bridgeMetrics;
    private final @NotNull AtomicBoolean stopped;
    private final @NotNull AsyncScheduledBucket rateLimitBucket;
    private final @NotNull AsyncScheduledBucket secondaryBucket;
    private final @NotNull ScheduledExecutorService scheduler;
    /**
     * Maps each pending publish future to its System.nanoTime start. The completion callback
     * removes the entry, so only unfinished publishes remain.
     */
    private final @NotNull ConcurrentHashMap<CompletableFuture<?>, Long> inFlight;

    private static final @NotNull Logger logger = LoggerFactory.getLogger(AwsPublishConsumer.class);

    /**
     * Create a bridge MessageConsumer instance for consuming outgoing PUBLISH messages of an AWS bridge
     *
     * @param client            The bridge client used for forwarding the PUBLISH messages
     * @param bridgeEntity      The Bridge entity for which this consumer is registered for
     * @param bridgeMetrics     An instance of {@link PublishMetrics}
     * @param publishAuditor    Client registry to gather global stats about forwarded PUBLISH messages
     */
    AwsPublishConsumer(@NotNull BridgeClient client,
                       @NotNull BridgeEntity bridgeEntity,
                       @NotNull PublishMetrics bridgeMetrics,
                       @NotNull ClientRegistry publishAuditor,
                       @NotNull AtomicBoolean stopped,
                       @NotNull AsyncScheduledBucket rateLimitBucket,
                       @NotNull AsyncScheduledBucket secondaryBucket,
                       @NotNull ScheduledExecutorService scheduler) {
        this.client = client;
        this.bridgeEntity = bridgeEntity;
        this.publishAuditor = publishAuditor;
        this.stopped = stopped;
        this.bridgeMetrics = bridgeMetrics;
        this.rateLimitBucket = rateLimitBucket;
        this.secondaryBucket = secondaryBucket;
        this.scheduler = scheduler;
        this.inFlight = new ConcurrentHashMap<>();

        // The first scan runs after one full timeout and then repeats every timeout period, on the
        // same scheduler the buckets use.
        scheduler.scheduleAtFixedRate(this::checkAckTimeouts, ackTimeoutNanos, ackTimeoutNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Finds the smallest start time among pending publishes. An empty map gives an empty Optional,
     * so nothing happens.
     */
    private void checkAckTimeouts() {
        // start time of the oldest PUBLISH that is still waiting for its acknowledgement
        final var stalledPublication = inFlight.values().stream().reduce(Long::min);

        if (stalledPublication.isPresent()) {
            final var now = System.nanoTime();
            // Subtracting nanoTime values, rather than comparing them directly, stays correct if
            // the counter wraps around.
            if (now - stalledPublication.get() > ackTimeoutNanos) {
                // Every pending start time is reset to now, so the same publishes get a fresh full
                // window instead of forcing another disconnect on the next scan.
                for (final var entry : inFlight.entrySet()) {
                    entry.setValue(now);
                }
                logger.warn(
                        "Bridge Extension: Reconnecting bridge client because of PUBLISH messages " +
                                "that have not been acknowledged within {}s",
                        Duration.ofNanos(ackTimeoutNanos).toSeconds()
                );

                // The scan does not wait for the disconnect to finish; a failure is only logged
                // with the bridge name.
                client.disconnectAsync().whenComplete((ignore, ex) -> {
                    if (ex != null) {
                        logger.error("Bridge Extension: Error when disconnecting client of bridge \"{}\". Reason: {}",
                                bridgeEntity.getName(),
                                ex.getMessage());
                    }
                });
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void consume(@NotNull ConsumerInput input, @NotNull ConsumerOutput output) {
        final PublishPacket publish = input.getPublish();
        // Switches the output to async mode, so the broker waits for async.resume. Every exit
        // below, whether the message is dropped, cancelled or forwarded, has to call it.
        final Async<ConsumerOutput> async = output.async();

        //Cancel publish consumption if desired
        if (stopped.get()) {
            // The stopped flag is shared with the registrar, which sets it after unregistering.
            // cancelConsumption marks this message as not consumed.
            output.cancelConsumption();
            async.resume();
            return;
        }

        final var incomingTopic = MqttTopic.of(publish.getTopic());
        // A null result means the bridge config excludes this topic; that case is handled just
        // below.
        final var outgoingTopic = DestinationTopicMatcher.getDestinationTopic(
                MqttMode.PUB, bridgeEntity, incomingTopic);

        // topic was excluded
        if (outgoingTopic == null) {
            // Excluded messages are counted and resumed without being cancelled, so they are not
            // forwarded.
            bridgeMetrics.markExcluded();
            async.resume();
            logger.debug("Bridge Extension: Exclude this publish from topic {}", incomingTopic);
            return;
        }

        // Bridge throttling
        rateLimitBucket.consume(1, scheduler).whenComplete((result, ex) -> {
            // A failed token wait is only logged, and no publish-failure metric is recorded.
            if (ex != null) {
                logFailure(ex);
                async.resume();
                return;
            }
            try {
                // Retain is forwarded only if the message is retained and the bridge keeps retain
                // for this topic. A retained message on a topic that does not preserve retain is
                // sent as non-retained and uses only the main bucket.
                final boolean isRetain = publish.getRetain() &&
                        DestinationTopicMatcher.isRetainPreserved(MqttMode.PUB, bridgeEntity, incomingTopic);

                //Capture start time for metrics
                final long startTime = System.currentTimeMillis();

                if (logger.isTraceEnabled()) {
                    logger.trace("Bridge Extension: Using client \"{}\" for bridging to remote topic {} ",
                            client.getClientId(),
                            publish.getTopic());
                }

                // Non-retained messages need one token. Retained ones wait for a second token from
                // secondaryBucket, so retained traffic is limited by both buckets.
                if (!isRetain) {
                    forwardPublish(output, publish, async, outgoingTopic, false, client, startTime);
                    return;
                }

                // The outer try has already exited when this callback runs, so it catches its own
                // exceptions and resumes.
                this.secondaryBucket.consume(1, scheduler).whenComplete((over, ex1) -> {
                    if (ex1 != null) {
                        logFailure(ex1);
                        async.resume();
                        return;
                    }
                    try {
                        forwardPublish(output, publish, async, outgoingTopic, true, client, startTime);
                    } catch (final Exception e) {
                        logFailure(e);
                        async.resume();
                    }
                });
            } catch (Exception e) {
                logFailure(e);
                async.resume();
            }
        });
    }

    private void logFailure(@NotNull Throwable throwable) {
        logger.error("Bridge Extension: Publish to remote topic failed with reason {}", throwable.getMessage());
        if (logger.isTraceEnabled()) {
            logger.trace("Bridge Extension: Publish to remote topic failed. Original Stacktrace: ", throwable);
        }
    }

    /**
     * Starts the publish, registers it as in flight, and on completion removes it, records metrics
     * and the audit entry, then resumes. startTime is wall-clock milliseconds for the duration
     * metric; startNanoTime feeds the timeout scan.
     */
    private void forwardPublish(@NotNull ConsumerOutput output,
                                @NotNull PublishPacket publish,
                                @NotNull Async<ConsumerOutput> async,
                                @NotNull MqttTopic selectedTopic,
                                boolean isRetain,
                                @NotNull BridgeClient selectedClient,
                                long startTime) {

        final var startNanoTime = System.nanoTime();
        final var publishTask = selectedClient
                .publish(publish, selectedTopic, isRetain, null);

        // The entry is added before the callback is attached, and an already finished future runs
        // its callback at once, so the entry is still removed.
        inFlight.put(publishTask, startNanoTime);
        publishTask.whenComplete((ignore, publishEx) -> {
            try {
                inFlight.remove(publishTask);
                if (publishEx != null) {

                    // If a session-expired or client-state error happens while the bridge is
                    // stopped, delivery cannot be confirmed, so the message is cancelled and no
                    // failure metric is recorded. The same errors while running count as failures.
                    if ((publishEx instanceof MqttSessionExpiredException ||
                            publishEx instanceof MqttClientStateException) &&
                            stopped.get()) {

                        // we lost connection due to bridge disabling and cannot confirm
                        // that the messages will be delivered to remote topic
                        output.cancelConsumption();
                        // Returning here still runs the finally block, so async.resume is called.
                        return;
                    }

                    //An error during publishing the PUBLISH message
                    bridgeMetrics.markPublishFailed(selectedClient.getClientId());
                    logFailure(publishEx);
                } else {
                    //PUBLISH message was forwarded successfully
                    bridgeMetrics.markPublished(selectedClient.getClientId(), startTime);
                    publishAuditor.recordPublish(
                            selectedClient.getClientId(),
                            selectedTopic.toString());
                }
            } catch (Exception e) {
                logFailure(e);
            } finally {
                // Resuming in finally releases the message even if the metrics or the audit call
                // throws.
                async.resume();
            }
        });
    }
}

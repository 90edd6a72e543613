package bridge.consumer;

import bridge.client.BridgeClient;
import bridge.registry.ClientRegistry;
import bridge.selector.BridgeClientSelector;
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

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer that handles outgoing PUBLISH messages for the {@code Default Bridge Client Strategy}
 */
public class DefaultPublishConsumer implements MessageConsumer {

    /**
     * Shared with the registrar, so clients added or removed there are seen here without
     * rebuilding this consumer.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge;
    private final @NotNull bridge.metrics.BridgeMetrics metrics;
    private final @NotNull BridgeEntity bridgeEntity;
    private final @NotNull ClientRegistry publishAuditor;
    private final @NotNull PublishMetrics bridgeMetrics;
    /**
     * Shared flag set by the registrar once all consumers are removed; every check reads the
     * current value.
     */
    private final @NotNull AtomicBoolean stopped;
    private final @NotNull AsyncScheduledBucket rateLimitBucket;
    private final @NotNull ScheduledExecutorService scheduler;

    private static final @NotNull Logger logger = LoggerFactory.getLogger(DefaultPublishConsumer.class);

    /**
     * Create a bridge MessageConsumer instance for consuming outgoing PUBLISH messages with the default {@code Bridge Client Strategy}
     *
     * @param clients           The map between a {@link BridgeEntity} and list of {@link BridgeClient}
     * @param bridgeEntity      The Bridge entity for which this consumer is registered for
     * @param bridgeMetrics     An instance of {@link PublishMetrics}
     * @param metrics           An instance of {@link bridge.metrics.BridgeMetrics}
     * @param publishAuditor    Client registry to gather global stats about forwarded PUBLISH messages
     */
    DefaultPublishConsumer(@NotNull Map<BridgeEntity, List<BridgeClient>> clients,
                           @NotNull BridgeEntity bridgeEntity,
                           @NotNull PublishMetrics bridgeMetrics,
                           @NotNull bridge.metrics.BridgeMetrics metrics,
                           @NotNull ClientRegistry publishAuditor,
                           @NotNull AtomicBoolean stopped,
                           @NotNull AsyncScheduledBucket rateLimitBucket,
                           @NotNull ScheduledExecutorService scheduler) {
        this.clientsByBridge = clients;
        this.bridgeEntity = bridgeEntity;
        this.metrics = metrics;
        this.publishAuditor = publishAuditor;
        this.stopped = stopped;
        this.bridgeMetrics = bridgeMetrics;
        this.rateLimitBucket = rateLimitBucket;
        this.scheduler = scheduler;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void consume(@NotNull ConsumerInput input, @NotNull ConsumerOutput output) {
        final PublishPacket publish = input.getPublish();
        // Once async() is called, every path below must call resume() exactly once or the broker
        // keeps waiting on this message.
        final Async<ConsumerOutput> async = output.async();

        //Cancel publish consumption if desired
        if (stopped.get()) {
            // Cancelling instead of resuming normally leaves the message unconsumed rather than
            // marked as delivered.
            output.cancelConsumption();
            async.resume();
            return;
        }

        //Prevent forwarding loops between hivemq brokers
        final Integer localHopCount;
        if (bridgeEntity.getLoopPreventionEntity().isEnabled()) {
            // Only the first occurrence of the hop-count property is read; any later duplicates
            // are ignored.
            final Optional<String> hopCountProperty = publish.getUserProperties().getFirst("hmq-bridge-hop-count");
            if (hopCountProperty.isPresent()) {
                final String hopCountValue = hopCountProperty.get();
                try {
                    // A message arriving with hop-count 2 leaves with 3; with a limit of 2 it is
                    // dropped below. A value of Integer.MAX_VALUE cannot be raised and is dropped
                    // as invalid.
                    localHopCount = Math.addExact(Integer.parseInt(hopCountValue), 1);
                } catch (final NumberFormatException | ArithmeticException e) {
                    //User Property has an invalid format -> message is dropped
                    metrics.getBridgeLoopPreventionDroppedCounter(bridgeEntity.getName()).inc();
                    // Both the per-bridge and the global counter are raised so the totals stay in
                    // step.
                    metrics.getLoopPreventionDroppedCounter().inc();
                    logger.debug("Bridge Extension: PUBLISH with topic '{}' in bridge '{}' contained an invalid hop-count '{}' and will not be forwarded", publish.getTopic(), bridgeEntity.getName(), hopCountValue);
                    // Resuming without cancelling acknowledges the message, so a dropped PUBLISH
                    // is not redelivered.
                    async.resume();
                    return;
                }

                final int hopCountLimit = bridgeEntity.getLoopPreventionEntity().getHopCountLimit();
                if (localHopCount > hopCountLimit) {
                    //Limit was exceed, drop the message to prevent forwarding loops
                    metrics.getBridgeLoopPreventionDroppedCounter(bridgeEntity.getName()).inc();
                    metrics.getLoopPreventionDroppedCounter().inc();

                    logger.debug("Bridge Extension: PUBLISH with topic '{}' in bridge '{}' will not be forwarded to the remote broker because the messages hop-count of '{}' exceeds '{}'",
                            publish.getTopic(),
                            bridgeEntity.getName(),
                            localHopCount,
                            hopCountLimit);
                    async.resume();
                    return;
                }
            } else {
                //The hop-count property was not found in the mqtt message -> add hop-count = 1
                localHopCount = 1;
            }
        } else {
            // Null tells the client not to attach a hop-count at all, since loop prevention is off
            // for this bridge.
            localHopCount = null;
        }

        final MqttTopic incomingTopic = MqttTopic.of(publish.getTopic());
        // A null result means the topic matched an exclusion for this bridge.
        final MqttTopic outgoingTopic = DestinationTopicMatcher.getDestinationTopic(
                MqttMode.PUB, bridgeEntity, incomingTopic);

        // topic was excluded
        if (outgoingTopic == null) {
            bridgeMetrics.markExcluded();
            async.resume();
            logger.debug("Bridge Extension: Exclude this publish from topic {}", incomingTopic);
            return;
        }

        // Bridge throttling
        rateLimitBucket.consume(1, scheduler).whenComplete((result, ex) -> {
            if (ex != null) {
                logFailure(ex);
                async.resume();
                return;
            }

            try {
                final boolean isRetain = publish.getRetain() &&
                        DestinationTopicMatcher.isRetainPreserved(MqttMode.PUB, bridgeEntity, incomingTopic);

                // Runs inside the bucket callback, so the client is chosen from the map as it is
                // when the token is granted, not when the message arrived.
                final BridgeClient selectedClient = BridgeClientSelector.selectClient(bridgeEntity, clientsByBridge, outgoingTopic);

                //Capture start time for metrics
                final long startTime = System.currentTimeMillis();

                if (logger.isTraceEnabled()) {
                    logger.trace("Bridge Extension: Using client \"{}\" for bridging to remote topic {} ",
                            selectedClient.getClientId(),
                            publish.getTopic());
                }

                selectedClient.publish(publish, outgoingTopic, isRetain, localHopCount).whenComplete((ignore, publishEx) -> {
                    if (publishEx != null) {
                        // Only connection errors seen after the bridge was stopped cancel
                        // consumption; the same errors while running count as failures and the
                        // message is still acknowledged.
                        if ((publishEx instanceof MqttSessionExpiredException ||
                                publishEx instanceof MqttClientStateException) &&
                                stopped.get()) {

                            // we lost connection due to bridge disabling and cannot confirm
                            // that the messages will be delivered to remote topic
                            output.cancelConsumption();
                            async.resume();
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
                                outgoingTopic.toString());
                    }
                    async.resume();
                });
            } catch (Exception e) {
                logger.error(e.getMessage());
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
}

/*
 * Hands each message that a bridge client receives from its remote subscription to the local
 * publish service, and can apply a hop-count limit first. The subscriber builds one forwarder per
 * bridge and calls forwardPublish from the subscription callback. The forwarder works out the hop
 * count, asks the publish mapper for the local publish and publishes it asynchronously. It then
 * reports the outcome through the client metrics and subscription logger it was given.
 * Subscriptions use manual acknowledgement, so each early return and both completion branches
 * acknowledge the incoming message here.
 */
package bridge.forward;

import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.publish.Publish;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import bridge.metrics.BridgeMetrics;
import bridge.publish.PublishMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uses the publish service to publish a message received by one mqtt client of the bridge.
 */
public class BridgePublishForwarder {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(BridgePublishForwarder.class);

    @NotNull
    private final PublishService publishService;

    @NotNull
    private final BridgeClientMetrics clientMetrics;

    @NotNull
    private final BridgeSubscriptionLogger subscriptionLogger;

    @NotNull
    private final BridgeEntity bridgeEntity;

    @NotNull
    private final BridgeMetrics metrics;

    @NotNull
    private final PublishMapper publishTransformer;

    BridgePublishForwarder(
            @NotNull final PublishService publishService,
            @NotNull final BridgeClientMetrics clientMetrics,
            @NotNull final BridgeSubscriptionLogger subscriptionLogger,
            @NotNull final BridgeEntity bridgeEntity,
            @NotNull final BridgeMetrics metrics,
            @NotNull final PublishMapper publishTransformer
    ) {
        this.publishService = publishService;
        this.clientMetrics = clientMetrics;
        this.subscriptionLogger = subscriptionLogger;
        this.bridgeEntity = bridgeEntity;
        this.metrics = metrics;
        this.publishTransformer = publishTransformer;
    }

    void forwardPublish(@NotNull final Mqtt5AsyncClient client, @NotNull final Mqtt5Publish publish) {

        // Stays null when loop prevention is disabled, so the mapper then receives null rather
        // than a count.
        Integer hopCountToForward = null;
        if (bridgeEntity.getLoopPreventionEntity().isEnabled()) {
            // Only the first user property with the hop-count name is used; any later duplicates
            // are ignored.
            final var hopCountProperty = publish.getUserProperties()
                    .asList()
                    .stream()
                    .filter(userProperty -> userProperty.getName()
                            .toString()
                            .equals("hmq-bridge-hop-count"))
                    .map(userProperty -> userProperty.getValue().toString())
                    .findFirst();
            if (hopCountProperty.isPresent()) {
                final var incomingHopCountValue = hopCountProperty.get();
                try {
                    // Example: an incoming "2" becomes 3. A value such as "abc" or one beyond the
                    // int range is dropped, and so is Integer.MAX_VALUE, which cannot be raised.
                    hopCountToForward = Math.addExact(1, Integer.parseInt(incomingHopCountValue));
                } catch (final NumberFormatException | ArithmeticException exc) {
                    metrics.getBridgeLoopPreventionDroppedCounter(bridgeEntity.getName()).inc();
                    metrics.getLoopPreventionDroppedCounter().inc();
                    LOG.debug("Bridge Extension: PUBLISH with topic '{}' in bridge '{}' contained an invalid hop-count '{}' and will not be forwarded", publish.getTopic(), bridgeEntity.getName(), incomingHopCountValue);
                    publish.acknowledge();
                    return;
                }
                // The check is strict. With a limit of 3, an incoming "2" becomes 3 and is
                // forwarded, while an incoming "3" becomes 4 and is dropped.
                final var hopCountLimit = bridgeEntity.getLoopPreventionEntity().getHopCountLimit();
                if (hopCountToForward > hopCountLimit) {
                    metrics.getBridgeLoopPreventionDroppedCounter(bridgeEntity.getName()).inc();
                    metrics.getLoopPreventionDroppedCounter().inc();
                    LOG.debug("Bridge Extension: PUBLISH from the remote broker with topic '{}' in bridge '{}' will not be forwarded because the messages hop-count of '{}' exceeds '{}'", publish.getTopic(), bridgeEntity.getName(), hopCountToForward, hopCountLimit);
                    publish.acknowledge();
                    return;
                }
            } else {
                // A message without the property is forwarded with a hop count of 1, and no limit
                // check runs on this branch.
                hopCountToForward = 1;
            }
        }

        // Taken before mapping, so the recorded duration covers building the local publish as well
        // as publishing it.
        final long start = System.currentTimeMillis();
        final Publish publishToForward = publishTransformer.buildPublish(bridgeEntity, publish, hopCountToForward);
        // On a null result the message is acknowledged and dropped, with no metric update and no
        // log entry.
        if (publishToForward == null) {
            publish.acknowledge();
            return;
        }

        // The callback runs when the publish service's future completes, possibly on another
        // thread. A failure is logged and counted, but the incoming message is still acknowledged,
        // so nothing here tries it again.
        publishService.publish(publishToForward)
                .whenComplete((success, throwable) -> {
                    if (throwable == null) {
                        publish.acknowledge();
                        clientMetrics.recordPublishSuccess(client, start);
                        subscriptionLogger.logSubscribedMessageProcessed(client, publish);
                    } else {
                        publish.acknowledge();
                        clientMetrics.recordPublishFailure(client);
                        subscriptionLogger.logSubscribedMessageFailure(publish, throwable);
                    }
                });
    }
}

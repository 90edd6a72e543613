/*
 * Turns a bridge's PUB-mode topic mappings into consumer options carrying their topic filters. The
 * broker then routes only matching messages to that bridge's consumer, and a bridge with no PUB
 * mapping gets null.
 */
package bridge.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.builders.EnterpriseBuilders;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider for {@link ConsumerOptions} which Supply topic filter for PUBLISH to receive.
 */
@Singleton
public class ConsumerOptionsProvider {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(ConsumerOptionsProvider.class);

    @Inject
    public ConsumerOptionsProvider() {
    }

    /**
     * Builds {@link ConsumerOptions} for a given {@link BridgeEntity} with topic filter for outgoing PUBLISH messages
     *
     * @return The newly created {@link ConsumerOptions} instance.
     */
    public @Nullable ConsumerOptions buildConsumerOptions(@NotNull BridgeEntity bridgeEntity) {
        // A missing topics entity or topic list throws NullPointerException with this message
        // before any filter is read.
        Objects.requireNonNull(bridgeEntity.getTopicsEntity(),
                "MQTT topics for publish mapping must be available");
        Objects.requireNonNull(bridgeEntity.getTopicsEntity().getTopicEntities(),
                "MQTT topics for publish mapping must be available");

        // Mappings of PUB a/#, SUB b/# and PUB c give the filters "a/#" and "c", in config order,
        // with duplicates kept.
        final String[] subscribedPublishTopics =
                bridgeEntity.getTopicsEntity().getTopicEntities()
                        .stream()
                        .filter(topic -> topic.getMqttMode() == MqttMode.PUB)
                        .map(TopicEntity::getTopicFilter)
                        .toArray(String[]::new);

        if (subscribedPublishTopics.length == 0) {
            logger.debug("Bridge Extension: No topic filter for publishing to remote broker defined by bridge: {} Bridge.", bridgeEntity.getName());

            // Null tells the registrar to skip this bridge.
            return null;
        }

        logger.debug("Bridge Extension: Add {} topic for publishing to remote broker defined by bridge: {} Bridge.", subscribedPublishTopics.length, bridgeEntity.getName());

        return EnterpriseBuilders.consumerOptions()
                .topicFilters(subscribedPublishTopics)
                .build();
    }
}

package bridge.publish;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.publish.Publish;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import bridge.util.DestinationTopicMatcher;

import java.nio.ByteBuffer;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Maps an incoming MQTT 5 publish received from a remote broker into an extension SDK publish for
 * the local broker. A new builder is taken from the provider on every call, so calls do not share
 * builder state.
 */
@Singleton
public class PublishMapper {

    @NotNull
    private final Provider<PublishBuilder> builderProvider;

    @Inject
    public PublishMapper(final @NotNull Provider<PublishBuilder> builderProvider) {
        this.builderProvider = builderProvider;
    }

    /**
     * Extracts the response topic from the message.
     *
     * @param originalPublish message to extract the response topic from.
     * @return The response topic. Might be null.
     */
    public @Nullable String extractResponseTopic(final @NotNull Mqtt5Publish originalPublish) {
        if (originalPublish.getResponseTopic().isPresent()) {
            return originalPublish.getResponseTopic().get().toString();
        } else {
            return null;
        }
    }

    /**
     * Extracts the payload format indicator from the message.
     *
     * @param originalPublish message to extract the payload format indicator from.
     * @return The payload format indicator. Might be null.
     */
    public @Nullable PayloadFormatIndicator extractPayloadFormat(final @NotNull Mqtt5Publish originalPublish) {
        if (originalPublish.getPayloadFormatIndicator().isPresent()) {
            // Maps by ordinal: the client's code is used as an index into the SDK enum, so both
            // enums must list their values in the same code order. A code outside the SDK enum's
            // range throws ArrayIndexOutOfBoundsException.
            return PayloadFormatIndicator.values()[originalPublish.getPayloadFormatIndicator().get().getCode()];
        } else {
            return null;
        }
    }

    /**
     * Extracts the content type from the message.
     *
     * @param originalPublish message to extract the content type from.
     * @return The content type. Might be null.
     */
    public @Nullable String extractContentType(final @NotNull Mqtt5Publish originalPublish) {
        if (originalPublish.getContentType().isPresent()) {
            return originalPublish.getContentType().get().toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null when no destination mapping matches the source topic, so the caller must skip
     * forwarding in that case. A non-null hopCount replaces any incoming hop-count user property
     * with the given value. A null hopCount copies all user properties unchanged.
     */
    public @Nullable Publish buildPublish(
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull Mqtt5Publish originalPublish,
            final @Nullable Integer hopCount) {

        final MqttTopic destination = DestinationTopicMatcher.getDestinationTopic(
                MqttMode.SUB,
                bridgeEntity,
                originalPublish.getTopic());

        if (destination == null) {
            return null;
        }

        // Allow retain only if the topic has enabled it.
        final boolean retainAllowed = originalPublish.isRetain() &&
                DestinationTopicMatcher.isRetainPreserved(MqttMode.SUB, bridgeEntity, originalPublish.getTopic());

        // A missing payload becomes an empty buffer rather than null. The QoS is mapped by its
        // numeric code.
        var builder = builderProvider.get()
                .topic(destination.toString())
                .contentType(extractContentType(originalPublish))
                .correlationData(originalPublish.getCorrelationData().orElse(null))
                .payload(originalPublish.getPayload().orElse(ByteBuffer.allocate(0)))
                .payloadFormatIndicator(extractPayloadFormat(originalPublish))
                .qos(Qos.valueOf(originalPublish.getQos().getCode()))
                .responseTopic(extractResponseTopic(originalPublish))
                .retain(retainAllowed);

        if (hopCount == null) {
            // Copies all user properties in their original order, including duplicate names.
            originalPublish.getUserProperties().asList().forEach(m -> builder.userProperty(m.getName().toString(), m.getValue().toString()));
        } else {
            // Drops every existing hop-count property before adding the new one. Without this
            // filter the result would carry two hop-count entries.
            originalPublish.getUserProperties().asList().stream()
                    .filter(m -> !m.getName().toString().equals("hmq-bridge-hop-count"))
                    .forEach(m -> builder.userProperty(m.getName().toString(), m.getValue().toString()));
            // Added last, so it follows all copied properties.
            builder.userProperty("hmq-bridge-hop-count", hopCount.toString());
        }

        // Preserve the message expiry interval if it is present.
        if (originalPublish.getMessageExpiryInterval().isPresent()) {
            builder.messageExpiryInterval(originalPublish.getMessageExpiryInterval().getAsLong());
        }

        return builder.build();
    }


}

/*
 * Static helpers that convert a local PUBLISH's payload format indicator and user properties into
 * the MQTT 5 client's types. One overload also replaces the bridge's hop-count property with a new
 * value.
 */
package bridge.property;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserPropertiesBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;

/**
 * Maps the properties of a local PUBLISH onto the PUBLISH for the remote broker.
 */
public class PropertyMapper {

    public static @Nullable Mqtt5PayloadFormatIndicator mapPayloadFormatIndicator(
            final @Nullable PayloadFormatIndicator payloadFormatIndicator) {
        // Null means the local PUBLISH had no indicator, so none is set on the outgoing one.
        if (payloadFormatIndicator == null) {
            return null;
        }
        // Every value other than UTF_8 maps to UNSPECIFIED.
        return payloadFormatIndicator == PayloadFormatIndicator.UTF_8 ?
                Mqtt5PayloadFormatIndicator.UTF_8 : Mqtt5PayloadFormatIndicator.UNSPECIFIED;
    }

    /**
     * Copies all user properties in their order.
     */
    public static @NotNull Mqtt5UserProperties mapUserProperties(final @NotNull UserProperties userProperties) {
        final Mqtt5UserPropertiesBuilder builder = Mqtt5UserProperties.builder();
        for (final UserProperty userProperty : userProperties.asList()) {
            builder.add(userProperty.getName(), userProperty.getValue());
        }
        return builder.build();
    }

    /**
     * Copies all user properties but the hop count, then adds the hop count with the given value.
     */
    public static @NotNull Mqtt5UserProperties mapUserProperties(
            final @NotNull UserProperties userProperties, final int hopCount) {
        final Mqtt5UserPropertiesBuilder builder = Mqtt5UserProperties.builder();
        for (final UserProperty userProperty : userProperties.asList()) {
            // Drops every existing hop-count entry, even several, so the result carries exactly
            // one. Example: a=1 and hmq-bridge-hop-count=2 with hopCount 3 give a=1 and
            // hmq-bridge-hop-count=3.
            if (!userProperty.getName().equals("hmq-bridge-hop-count")) {
                builder.add(userProperty.getName(), userProperty.getValue());
            }
        }
        // The hop count is added last, after all other properties.
        return builder.add("hmq-bridge-hop-count", String.valueOf(hopCount)).build();
    }
}

/*
 * Checks PropertyMapper.mapUserProperties on three fixed user properties, with hop count 5 in the
 * middle. One call passes a new hop count and one passes none.
 */
package bridge.property;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertyMapperTest {

    private static UserProperty property(final String name, final String value) {
        return new UserProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }

    /**
     * A minimal UserProperties with fixed content: a=1, hmq-bridge-hop-count=5, b=2, in that
     * order.
     */
    private static final UserProperties PROPERTIES = new UserProperties() {
        private final List<UserProperty> list =
                List.of(property("a", "1"), property("hmq-bridge-hop-count", "5"), property("b", "2"));

        @Override
        public Optional<String> getFirst(final String name) {
            return getAllForName(name).stream().findFirst();
        }

        @Override
        public List<String> getAllForName(final String name) {
            return list.stream().filter(p -> p.getName().equals(name)).map(UserProperty::getValue).collect(Collectors.toList());
        }

        @Override
        public List<UserProperty> asList() {
            return list;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    };

    private static String text(final Mqtt5UserProperties properties) {
        return properties.asList().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(","));
    }

    @Test
    void hopCountReplacesTheIncomingOne() {
        // Given a hop count, the incoming hop count is removed and the new value 3 is added last.
        assertEquals("a=1,b=2,hmq-bridge-hop-count=3", text(PropertyMapper.mapUserProperties(PROPERTIES, 3)));
        // With no hop count, the properties pass through unchanged and in their order.
        assertEquals("a=1,hmq-bridge-hop-count=5,b=2", text(PropertyMapper.mapUserProperties(PROPERTIES)));
    }
}

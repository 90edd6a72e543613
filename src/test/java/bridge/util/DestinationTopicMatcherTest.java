/*
 * Maps topics with DestinationTopicMatcher through a bridge unmarshalled from inline XML. The
 * bridge has two PUB topics and one SUB topic, with single and list excludes and retain preserved
 * on one topic. The tests cover destination mapping per mode, exclusion, retain preservation, and
 * the rejection of destination templates that give no valid topic.
 */
package bridge.util;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DestinationTopicMatcherTest {

    /**
     * a/+/# maps to x/{bridge.name}/{2}/{#}, skips a/old/# and a/+/secret, and keeps retain; c/#
     * has no destination; s/# is the only SUB topic.
     */
    private static final BridgeEntity BRIDGE = JAXB.unmarshal(new StringReader("<bridge><name>b1</name><topics>" +
            "<topic><mode>PUB</mode><filter>a/+/#</filter><destination>x/{bridge.name}/{2}/{#}</destination>" +
            "<exclude>a/old/#</exclude><excludes><topic-filter>a/+/secret</topic-filter></excludes>" +
            "<preserve-retain>true</preserve-retain></topic>" +
            "<topic><mode>PUB</mode><filter>c/#</filter></topic>" +
            "<topic><mode>SUB</mode><filter>s/#</filter><destination>local/{#}</destination></topic>" +
            "</topics></bridge>"), BridgeEntity.class);

    private static MqttTopic destination(final MqttMode mode, final String topic) {
        return DestinationTopicMatcher.getDestinationTopic(mode, BRIDGE, MqttTopic.of(topic));
    }

    @Test
    void topicIsMappedOntoTheDestinationOfItsMode() {
        // For a/b/c, {bridge.name} gives b1, {2} gives level 2, "b", and {#} gives the whole topic
        // a/b/c, so the result is x/b1/b/a/b/c.
        assertEquals(MqttTopic.of("x/b1/b/a/b/c"), destination(MqttMode.PUB, "a/b/c"));
        // A topic with no destination keeps its own name.
        assertEquals(MqttTopic.of("c/d"), destination(MqttMode.PUB, "c/d"));
        assertEquals(MqttTopic.of("local/s/t"), destination(MqttMode.SUB, "s/t"));
        // a/b/c matches only PUB topics, so in SUB mode it has no destination.
        assertNull(destination(MqttMode.SUB, "a/b/c"));
        assertNull(destination(MqttMode.PUB, "other"));
    }

    @Test
    void excludedTopicsHaveNoDestination() {
        // a/old/x hits the single exclude, and a/b/secret hits the topic filter in the excludes
        // list.
        assertNull(destination(MqttMode.PUB, "a/old/x"));
        assertNull(destination(MqttMode.PUB, "a/b/secret"));
        // An excluded topic does not keep retain, even though a/+/# preserves it.
        assertFalse(DestinationTopicMatcher.isRetainPreserved(MqttMode.PUB, BRIDGE, MqttTopic.of("a/b/secret")));
    }

    @Test
    void retainIsPreservedOnlyWhereTheTopicSaysSo() {
        assertTrue(DestinationTopicMatcher.isRetainPreserved(MqttMode.PUB, BRIDGE, MqttTopic.of("a/b/c")));
        // c/# does not set preserve-retain, so retain is not kept.
        assertFalse(DestinationTopicMatcher.isRetainPreserved(MqttMode.PUB, BRIDGE, MqttTopic.of("c/d")));
    }

    @Test
    void validate_rejectsDestinationsThatGiveNoTopic() {
        final MqttTopic topic = MqttTopic.of("a/b");
        // a/b has only two levels, so {3} has nothing to take; {name} is not a known placeholder,
        // and # is a wildcard that a topic name cannot contain.
        assertThrows(IllegalArgumentException.class, () -> DestinationTopicMatcher.validate(BRIDGE, topic, "x/{3}"));
        assertThrows(IllegalArgumentException.class, () -> DestinationTopicMatcher.validate(BRIDGE, topic, "x/{name}"));
        assertThrows(IllegalArgumentException.class, () -> DestinationTopicMatcher.validate(BRIDGE, topic, "x/#"));
    }
}

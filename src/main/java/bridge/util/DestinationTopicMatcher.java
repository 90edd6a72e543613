package bridge.util;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ExcludedFiltersEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a topic onto the destination topic of the bridge's first topic of the same mode whose filter
 * matches it and whose excludes don't. In a destination, {#} stands for the whole topic, {n} for its
 * n-th level (from 1) and {bridge.name} for the bridge's name; an empty destination keeps the topic.
 */
public class DestinationTopicMatcher {

    /**
     * Group 1 is the text between the braces and may be empty, so "{}" counts as an unknown
     * placeholder.
     */
    private static final @NotNull Pattern PLACEHOLDER = Pattern.compile("\\{([^}]*)}");

    /**
     * @return the destination topic, or null when the topic is excluded or no topic filter matches.
     */
    public static @Nullable MqttTopic getDestinationTopic(
            final @NotNull MqttMode mode, final @NotNull BridgeEntity bridge, final @NotNull MqttTopic topic) {
        final TopicEntity topicEntity = findTopicEntity(mode, bridge, topic);
        return topicEntity == null ? null : validate(bridge, topic, topicEntity.getDestinationTopic());
    }

    /**
     * Uses the same first-match search as getDestinationTopic, so both settle on the same entry.
     * False when no entry matches or the topic is excluded.
     */
    public static boolean isRetainPreserved(
            final @NotNull MqttMode mode, final @NotNull BridgeEntity bridge, final @NotNull MqttTopic topic) {
        final TopicEntity topicEntity = findTopicEntity(mode, bridge, topic);
        return topicEntity != null && topicEntity.isPreserveRetain();
    }

    /**
     * Maps the topic onto the destination pattern.
     *
     * @throws IllegalArgumentException when a placeholder is unknown or the result is no valid topic.
     */
    public static @NotNull MqttTopic validate(
            final @NotNull BridgeEntity bridge, final @NotNull MqttTopic topic, final @Nullable String destination) {
        // No placeholders are checked on this path: a null or empty destination returns the topic
        // itself.
        if (destination == null || destination.isEmpty()) {
            return topic;
        }
        final List<String> levels = topic.getLevels();
        final Matcher matcher = PLACEHOLDER.matcher(destination);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String placeholder = matcher.group(1);
            final String value;
            if (placeholder.equals("#")) {
                value = topic.toString();
            } else if (placeholder.equals("bridge.name")) {
                value = bridge.getName();
            } else if (placeholder.matches("[1-9][0-9]{0,8}")) {
                final int level = Integer.parseInt(placeholder);
                // For topic "a/b", "{3}" throws while "{2}" gives "b".
                if (level > levels.size()) {
                    throw new IllegalArgumentException("The destination topic '" + destination +
                            "' uses level " + level + " but topic '" + topic + "' has " + levels.size() + " levels.");
                }
                value = levels.get(level - 1);
            } else {
                throw new IllegalArgumentException("The destination topic '" + destination +
                        "' contains the unknown placeholder '{" + placeholder + "}'.");
            }
            // quoteReplacement keeps a dollar sign or backslash in the topic or bridge name
            // literal instead of reading it as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last placeholder, or the whole destination when it has none.
        matcher.appendTail(result);
        return MqttTopic.of(result.toString());
    }

    /**
     * Entries are tried in configuration order and the first hit wins, so a later entry for the
     * same topic never applies.
     */
    private static @Nullable TopicEntity findTopicEntity(
            final @NotNull MqttMode mode, final @NotNull BridgeEntity bridge, final @NotNull MqttTopic topic) {
        for (final TopicEntity topicEntity : bridge.getTopicsEntity().getTopicEntities()) {
            if (topicEntity.getMqttMode() == mode &&
                    MqttTopicFilter.of(topicEntity.getTopicFilter()).matches(topic) &&
                    !isExcluded(topicEntity, topic)) {
                return topicEntity;
            }
        }
        return null;
    }

    private static boolean isExcluded(final @NotNull TopicEntity topicEntity, final @NotNull MqttTopic topic) {
        final String excludedFilter = topicEntity.getExcludedFilter();
        // An empty deprecated exclude is skipped instead of being parsed as a filter.
        if (excludedFilter != null && !excludedFilter.isEmpty() && MqttTopicFilter.of(excludedFilter).matches(topic)) {
            return true;
        }
        final ExcludedFiltersEntity excludedFilters = topicEntity.getExcludedFiltersEntity();
        // Any one of the filters excludes the topic; empty entries are skipped.
        return excludedFilters != null && excludedFilters.getTopicFilters()
                .stream()
                .anyMatch(filter -> !filter.isEmpty() && MqttTopicFilter.of(filter).matches(topic));
    }
}

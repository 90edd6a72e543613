/*
 * Binds one topic element of a bridge. DestinationTopicMatcher picks the first entry whose mode
 * equals the message direction, whose filter matches and whose excludes don't. It then maps the
 * topic through that entry's destination pattern and reads preserveRetain from the same entry.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.Adapters;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

/**
 * A topic filter of the bridge, its direction, its destination topic pattern and its excludes.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class TopicEntity {

    /**
     * Null when absent; DestinationTopicMatcher compares it with ==, so such an entry matches no
     * mode.
     */
    @XmlElement(name = "mode")
    private @Nullable MqttMode mqttMode;

    @XmlElement(name = "filter")
    private @Nullable String topicFilter;

    /**
     * Empty keeps the topic as it is.
     */
    @XmlElement(name = "destination")
    private @NotNull String destinationTopic = "";

    /**
     * Deprecated single exclude filter, replaced by {@link #excludedFiltersEntity}.
     */
    @XmlElement(name = "exclude")
    private @Nullable String excludedFilter;

    /**
     * Checked after the single exclude; a match of either one excludes the topic, and empty
     * filters are ignored.
     */
    @XmlElement(name = "excludes")
    private @Nullable ExcludedFiltersEntity excludedFiltersEntity;

    /**
     * Exactly once when absent; text that QosAdapter can't parse gives null.
     */
    @XmlElement(name = "max-qos")
    @XmlJavaTypeAdapter(Adapters.QosAdapter.class)
    private @Nullable MqttQos maxQos = MqttQos.EXACTLY_ONCE;

    @XmlElement(name = "preserve-retain")
    private boolean preserveRetain = false;

    /**
     * Only the filter and the destination are expanded; exclude filters are used as written.
     */
    void setEnv() {
        topicFilter = BridgeConfigParser.expandEnvVariables(topicFilter);
        destinationTopic = BridgeConfigParser.expandEnvVariables(destinationTopic);
    }
}

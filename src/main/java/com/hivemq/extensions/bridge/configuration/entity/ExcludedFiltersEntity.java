/*
 * Holds the list of topic filters that exclude topics from a bridge topic entry.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class ExcludedFiltersEntity {

    /**
     * Each topic-filter element adds one entry; DestinationTopicMatcher skips entries that are
     * empty.
     */
    @XmlElement(name = "topic-filter")
    private @NotNull List<String> topicFilters = new ArrayList<>();
}

/*
 * Describes one client that the hop-count removal leaves out, matched by a client identifier
 * pattern.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.Adapters;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class ExcludedClientsEntity {

    /**
     * PatternAdapter trims the element text and compiles it; without the element the field stays
     * null.
     */
    @XmlElement(name = "client-id-pattern")
    @XmlJavaTypeAdapter(Adapters.PatternAdapter.class)
    private @Nullable Pattern clientIdPattern;
}

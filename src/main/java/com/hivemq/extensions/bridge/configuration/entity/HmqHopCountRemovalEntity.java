/*
 * Binds the hop-count-removal section, which holds an enable switch and the clients the removal
 * leaves out.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Getter;

/**
 * Removal of the hop-count user property before local clients receive a PUBLISH.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class HmqHopCountRemovalEntity {

    /**
     * True by default, so the removal is on unless the element says false.
     */
    @XmlElement(name = "enabled")
    private boolean enabled = true;

    /**
     * Reads excluded-client elements nested inside one excluded-clients wrapper element; each
     * becomes an ExcludedClientsEntity.
     */
    @XmlElementWrapper(name = "excluded-clients")
    @XmlElement(name = "excluded-client")
    private @NotNull List<ExcludedClientsEntity> excludedClientsEntities = new ArrayList<>();
}

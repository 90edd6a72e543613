/*
 * Holds the loop prevention settings of one bridge, an enable switch and a hop-count limit, which
 * default to enabled with limit 1.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class LoopPreventionEntity {

    @XmlElement(name = "enabled")
    private boolean enabled = true;

    @XmlElement(name = "hop-count-limit")
    private int hopCountLimit = 1;
}

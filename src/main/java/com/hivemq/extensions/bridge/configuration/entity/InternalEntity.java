package com.hivemq.extensions.bridge.configuration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

/**
 * Per-bridge internal settings: the number of clients generated for a bridge without a client
 * identifier.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class InternalEntity {

    /**
     * One client by default.
     */
    @XmlElement(name = "max-client-amount")
    private int maxClientAmount = 1;
}

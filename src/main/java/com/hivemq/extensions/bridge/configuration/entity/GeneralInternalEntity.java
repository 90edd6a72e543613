package com.hivemq.extensions.bridge.configuration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

/**
 * Extension-wide internal settings: with a blocking start the extension start waits for the clients
 * to connect.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class GeneralInternalEntity {

    /**
     * Off by default, so the extension start does not wait for the clients.
     */
    @XmlElement(name = "blocking-start")
    private boolean blockingStart = false;
}

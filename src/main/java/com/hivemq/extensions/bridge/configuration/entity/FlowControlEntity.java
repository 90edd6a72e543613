package com.hivemq.extensions.bridge.configuration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

/**
 * 0 means no send maximum and no limit of the outbound publish rate (PUBLISHes per second).
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class FlowControlEntity {

    /**
     * Plain ints without an adapter, unlike the MqttEntity settings, so they are never null.
     */
    @XmlElement(name = "send-maximum")
    private int sendMaximum = 0;

    @XmlElement(name = "outbound-publish-rate-limit")
    private int publishRateMaximum = 0;
}

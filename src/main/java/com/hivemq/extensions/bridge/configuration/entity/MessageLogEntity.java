/*
 * Holds the message logging settings, both kept as raw strings.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageLogEntity {

    /**
     * Empty strings by default, so callers get a non-null value when the elements are absent.
     */
    @XmlElement(name = "mqtt-packets")
    private @NotNull String mqttPackets = "";

    @XmlElement(name = "log-level")
    private @NotNull String logLevel = "";
}

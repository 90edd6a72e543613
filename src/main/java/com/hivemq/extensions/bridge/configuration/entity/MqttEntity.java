/*
 * Binds the mqtt section of a bridge; each scalar goes through an Adapters type and starts with a
 * default, and flow control is a nested section created up front.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.Adapters;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;

/**
 * CONNECT settings of the bridge's clients; values that can't be parsed are null.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttEntity {

    /**
     * True when absent; text other than true or false, after trimming, gives null.
     */
    @XmlElement(name = "cleanstart")
    @XmlJavaTypeAdapter(Adapters.BooleanAdapter.class)
    private @Nullable Boolean cleanStart = true;

    /**
     * 60 when absent; non-numeric text gives null through IntegerAdapter.
     */
    @XmlElement(name = "keepalive")
    @XmlJavaTypeAdapter(Adapters.IntegerAdapter.class)
    private @Nullable Integer keepAlive = 60;

    @XmlElement(name = "sessionexpiry")
    @XmlJavaTypeAdapter(Adapters.LongAdapter.class)
    private @Nullable Long sessionExpiry = 0L;

    /**
     * MQTT 5 when absent; "3" and "3.1.1" select 3.1.1, and any other text gives null.
     */
    @XmlElement(name = "mqtt-version")
    @XmlJavaTypeAdapter(Adapters.MqttVersionAdapter.class)
    private @Nullable MqttVersion mqttVersion = MqttVersion.V_5;

    @XmlElement(name = "flow-control")
    private @NotNull FlowControlEntity flowControlEntity = new FlowControlEntity();

    /**
     * Lombok names the getter of a boxed Boolean getCleanStart, so this adds the is-form; it can
     * return null.
     */
    public @Nullable Boolean isCleanStart() {
        return cleanStart;
    }
}

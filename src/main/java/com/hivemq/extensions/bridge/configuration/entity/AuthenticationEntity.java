/*
 * Holds the authentication section of a remote broker, which JAXB reads from its fields.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationEntity {

    /**
     * Null without that element; the remote user, password and token getters of BridgeEntity then
     * return null.
     */
    @XmlElement(name = "mqtt-simple-authentication")
    private @Nullable MqttSimpleAuthenticationEntity mqttSimpleAuthenticationEntity;
}

/*
 * Holds the credentials of a bridge's clients, read from the mqtt-simple-authentication element,
 * each of them optional.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

/**
 * Username and password of the CONNECT, and the token sent as user property of an MQTT 5 CONNECT.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttSimpleAuthenticationEntity {

    @XmlElement(name = "username")
    private @Nullable String username;

    @XmlElement(name = "password")
    private @Nullable String password;

    @XmlElement(name = "token")
    private @Nullable String token;

    /**
     * Expands all three values in place; RemoteBrokerEntity calls it after checking that both the
     * authentication section and this entity exist.
     */
    void setEnv() {
        username = BridgeConfigParser.expandEnvVariables(username);
        password = BridgeConfigParser.expandEnvVariables(password);
        token = BridgeConfigParser.expandEnvVariables(token);
    }
}

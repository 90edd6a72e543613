/*
 * Holds the host, the port and the optional websocket settings of the connection to a remote
 * broker.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionEntity {

    @XmlElement(name = "host")
    private @Nullable String host;

    /**
     * Boxed, so an absent port element stays null.
     */
    @XmlElement(name = "port")
    private @Nullable Integer port;

    @XmlElement(name = "websocket")
    private @Nullable WebsocketEntity websocketEntity;

    /**
     * Expands the host and, when a websocket section is present, its server path; the port is not
     * expanded.
     */
    void setEnv() {
        host = BridgeConfigParser.expandEnvVariables(host);
        if (websocketEntity != null) {
            websocketEntity.setEnv();
        }
    }
}

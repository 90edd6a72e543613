/*
 * Holds the websocket transport settings of a connection, an enable switch that is off by default
 * and the server path.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.Adapters;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class WebsocketEntity {

    /**
     * Text other than true or false gives null through BooleanAdapter.
     */
    @XmlElement(name = "enabled")
    @XmlJavaTypeAdapter(Adapters.BooleanAdapter.class)
    private @Nullable Boolean enabled = false;

    @XmlElement(name = "server-path")
    private @Nullable String serverPath;

    /**
     * Adds the is-form getter for the boxed flag, which may return null.
     */
    public @Nullable Boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the server path is expanded.
     */
    void setEnv() {
        serverPath = BridgeConfigParser.expandEnvVariables(serverPath);
    }
}

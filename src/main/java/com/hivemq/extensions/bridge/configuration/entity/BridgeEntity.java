/*
 * Binds one bridge element by field, with defaults for the enabled flag and for the MQTT and
 * loop-prevention sections when their elements are absent. setEnv walks the nested entities to
 * expand placeholders after unmarshalling. The remote user, password and token getters reach
 * through the remote broker and its authentication to the simple authentication, and return null
 * at the first missing level.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

/**
 * One bridge to one remote broker. Kept by identity as the key of the client maps.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeEntity {

    /**
     * True by default, so a bridge without this element counts as enabled.
     */
    @XmlElement(name = "enabled")
    private boolean enabled = true;

    @XmlElement(name = "name")
    private @Nullable String name;

    @XmlElement(name = "client-identifier")
    private @Nullable String clientIdentifier;

    @XmlElement(name = "remote-broker")
    private @Nullable RemoteBrokerEntity remoteBrokerEntity;

    /**
     * Created up front so a bridge without an mqtt element still has the default CONNECT settings.
     */
    @XmlElement(name = "mqtt")
    private @NotNull MqttEntity mqttEntity = new MqttEntity();

    @XmlElement(name = "topics")
    private @Nullable TopicsEntity topicsEntity;

    @XmlElement(name = "loop-prevention")
    private @NotNull LoopPreventionEntity loopPreventionEntity = new LoopPreventionEntity();

    @XmlElement(name = "internal")
    private @Nullable InternalEntity internalEntity;

    /**
     * Expands the $ENV{...} placeholders of the bridge's string settings.
     */
    public void setEnv() {
        // Values are replaced in place, so the getters return expanded text only after this call.
        name = BridgeConfigParser.expandEnvVariables(name);
        clientIdentifier = BridgeConfigParser.expandEnvVariables(clientIdentifier);
        // Nested sections may be absent, so each one is checked for null before it expands its own
        // fields.
        if (remoteBrokerEntity != null) {
            remoteBrokerEntity.setEnv();
        }
        if (topicsEntity != null) {
            topicsEntity.getTopicEntities().forEach(TopicEntity::setEnv);
        }
    }

    public @Nullable String getRemoteUser() {
        final MqttSimpleAuthenticationEntity simpleAuthentication = getSimpleAuthentication();
        return simpleAuthentication == null ? null : simpleAuthentication.getUsername();
    }

    public @Nullable String getRemotePassword() {
        final MqttSimpleAuthenticationEntity simpleAuthentication = getSimpleAuthentication();
        return simpleAuthentication == null ? null : simpleAuthentication.getPassword();
    }

    public @Nullable String getRemoteToken() {
        final MqttSimpleAuthenticationEntity simpleAuthentication = getSimpleAuthentication();
        return simpleAuthentication == null ? null : simpleAuthentication.getToken();
    }

    /**
     * Null when the remote broker or its authentication section is missing, or when that section
     * has no simple authentication.
     */
    private @Nullable MqttSimpleAuthenticationEntity getSimpleAuthentication() {
        if (remoteBrokerEntity == null || remoteBrokerEntity.getAuthenticationEntity() == null) {
            return null;
        }
        return remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity();
    }
}

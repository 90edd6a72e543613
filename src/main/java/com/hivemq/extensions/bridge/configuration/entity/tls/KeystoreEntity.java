/*
 * Holds the path and passwords of the client keystore, with the store type derived from the path.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import bridge.config.BridgeConfigParser;
import lombok.Getter;

/**
 * The client's key and certificate for TLS client authentication.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class KeystoreEntity {

    @XmlElement(name = "path")
    private @Nullable String path;

    @XmlElement(name = "password")
    private @Nullable String keystorePassword;

    @XmlElement(name = "private-key-password")
    private @Nullable String privateKeyPassword;

    /**
     * Computed on each call from the current path: " /certs/Client.P12 " gives P12, while
     * "client.pem" or a null path gives WRONG.
     */
    public @NotNull KeystoreType getKeystoreType() {
        return KeystoreType.ofPath(path);
    }

    /**
     * Expands all three values; call it before getKeystoreType so the type follows the expanded
     * path.
     */
    void setEnv() {
        path = BridgeConfigParser.expandEnvVariables(path);
        keystorePassword = BridgeConfigParser.expandEnvVariables(keystorePassword);
        privateKeyPassword = BridgeConfigParser.expandEnvVariables(privateKeyPassword);
    }
}

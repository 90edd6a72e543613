/*
 * Holds the truststore path and password, which JAXB fills straight into the fields from the
 * configuration XML. The keystore type is worked out from the path on each read, and setEnv
 * replaces both values with the result of BridgeConfigParser.expandEnvVariables.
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
 * The certificates that the remote broker's certificate is checked against.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class TruststoreEntity {

    @XmlElement(name = "path")
    private @Nullable String path;

    @XmlElement(name = "password")
    private @Nullable String password;

    /**
     * Derived from the path at every call, so after setEnv it follows the expanded path.
     */
    public @NotNull KeystoreType getKeystoreType() {
        return KeystoreType.ofPath(path);
    }

    /**
     * Package-private, so only code in this package can run the expansion on these values.
     */
    void setEnv() {
        path = BridgeConfigParser.expandEnvVariables(path);
        password = BridgeConfigParser.expandEnvVariables(password);
    }
}

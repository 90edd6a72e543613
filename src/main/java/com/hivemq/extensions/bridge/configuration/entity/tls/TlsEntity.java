/*
 * Binds the tls section of a remote broker: an enable flag, an optional keystore and truststore,
 * cipher suite and protocol lists, and hostname verification.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.Adapters;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;

/**
 * TLS to the remote broker; without a truststore the JVM's default trust applies.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class TlsEntity {

    /**
     * False when absent; text other than true or false, after trimming, gives null.
     */
    @XmlElement(name = "enabled")
    @XmlJavaTypeAdapter(Adapters.BooleanAdapter.class)
    private @Nullable Boolean enabled = false;

    @XmlElement(name = "keystore")
    private @Nullable KeystoreEntity keyStore;

    @XmlElement(name = "truststore")
    private @Nullable TruststoreEntity trustStore;

    @XmlElement(name = "cipher-suites")
    private @Nullable CipherSuitesEntity cipherSuitesEntity;

    @XmlElement(name = "protocols")
    private @Nullable ProtocolsEntity protocolsEntity;

    /**
     * Defaults to true when the element is absent.
     */
    @XmlElement(name = "verify-hostname")
    private boolean verifyHostname = true;

    /**
     * Is-form getter of the boxed flag; callers must handle null.
     */
    public @Nullable Boolean isEnabled() {
        return enabled;
    }

    /**
     * Expands only the keystore and the truststore; cipher suites and protocols are used as
     * written.
     */
    public void setEnv() {
        if (keyStore != null) {
            keyStore.setEnv();
        }
        if (trustStore != null) {
            trustStore.setEnv();
        }
    }
}

/*
 * Groups the connection, authentication, distribution and TLS sections of the broker a bridge
 * connects to; any of them can be absent.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.tls.TlsEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteBrokerEntity {

    @XmlElement(name = "connection")
    private @Nullable ConnectionEntity connectionEntity;

    @XmlElement(name = "authentication")
    private @Nullable AuthenticationEntity authenticationEntity;

    @XmlElement(name = "distribution")
    private @Nullable DistributionEntity distributionEntity;

    @XmlElement(name = "tls")
    private @Nullable TlsEntity tlsEntity;

    /**
     * Forwards expansion to each section that is present; the distribution section holds only a
     * vendor enum and is left as it is.
     */
    void setEnv() {
        if (connectionEntity != null) {
            connectionEntity.setEnv();
        }
        // Authentication has no expansion of its own, so the call reaches into its simple
        // authentication, guarded against either level being null.
        if (authenticationEntity != null && authenticationEntity.getMqttSimpleAuthenticationEntity() != null) {
            authenticationEntity.getMqttSimpleAuthenticationEntity().setEnv();
        }
        if (tlsEntity != null) {
            tlsEntity.setEnv();
        }
    }
}

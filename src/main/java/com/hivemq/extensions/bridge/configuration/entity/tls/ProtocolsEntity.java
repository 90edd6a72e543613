/*
 * Holds the list of TLS protocol names for the connection to the remote broker.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class ProtocolsEntity {

    /**
     * One entry per protocol element, empty when none are given.
     */
    @XmlElement(name = "protocol")
    private @NotNull List<String> protocols = new ArrayList<>();
}

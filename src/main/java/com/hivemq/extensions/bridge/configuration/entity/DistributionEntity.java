package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

/**
 * The vendor of the remote broker, for the vendor's limits and rules.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionEntity {

    /**
     * Null when the distribution element names no vendor.
     */
    @XmlElement(name = "vendor")
    private @Nullable Vendor vendor;
}

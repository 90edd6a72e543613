/*
 * Lists the remote broker vendors that the distribution element accepts by constant name.
 */
package com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Vendor {
    AWS,
    AZURE
}

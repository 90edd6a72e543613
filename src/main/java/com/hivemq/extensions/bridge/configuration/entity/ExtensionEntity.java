/*
 * Unmarshalled from the bridge-extension root element, it gathers message logging, the bridge
 * list, hop-count removal and the extension-wide internal settings.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Root of bridge-configuration.xml. Every section is optional and keeps its defaults when absent.
 */
@Getter
@XmlRootElement(name = "bridge-extension")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionEntity {

    @XmlElement(name = "message-log")
    private @NotNull MessageLogEntity messageLogEntity = new MessageLogEntity();

    /**
     * Only the bridges section has a setter, so the bridge list can be swapped for another
     * BridgesEntity after parsing.
     */
    @Setter
    @XmlElement(name = "bridges")
    private @NotNull BridgesEntity bridgesEntity = new BridgesEntity();

    /**
     * Without the element the removal is enabled with no excluded clients, from the initializers
     * of HmqHopCountRemovalEntity.
     */
    @XmlElement(name = "hop-count-removal")
    private @NotNull HmqHopCountRemovalEntity hopCountRemovalEntity = new HmqHopCountRemovalEntity();

    @XmlElement(name = "internal")
    private @NotNull GeneralInternalEntity generalInternalEntity = new GeneralInternalEntity();
}

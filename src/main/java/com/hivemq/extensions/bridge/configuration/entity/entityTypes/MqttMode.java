package com.hivemq.extensions.bridge.configuration.entity.entityTypes;

import javax.xml.bind.annotation.XmlEnum;

/**
 * PUB forwards local PUBLISHes to the remote broker, SUB brings remote PUBLISHes into the local
 * broker.
 */
@XmlEnum
public enum MqttMode {
    /**
     * The XML text must be the constant name, PUB or SUB.
     */
    PUB,
    SUB
}

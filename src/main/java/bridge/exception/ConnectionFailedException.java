/*
 * Signals that a bridge client could not connect. One constructor builds the message from an MQTT
 * 5 CONNACK reason code; the other takes any message, which may be null.
 */
package bridge.exception;

import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A bridge client could not connect to its remote broker.
 */
public class ConnectionFailedException extends Exception {

    public ConnectionFailedException(final @NotNull Mqtt5ConnAckReasonCode reasonCode) {
        super("Remote broker refused the connection, reason code: " + reasonCode);
    }

    public ConnectionFailedException(final @Nullable String message) {
        super(message);
    }
}

package bridge.selector;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import bridge.client.BridgeClient;

import java.util.List;
import java.util.Map;

/**
 * Spreads the topics of a bridge over its clients; one topic always goes through the same client,
 * which keeps its messages in order.
 */
public class BridgeClientSelector {

    public static @NotNull BridgeClient selectClient(
            final @NotNull BridgeEntity bridge,
            final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge,
            final @NotNull MqttTopic topic) {
        final List<BridgeClient> clients = clientsByBridge.get(bridge);
        // floorMod keeps the index in 0..size-1 even for a negative hash code: hash -7 over 3
        // clients picks index 2. An empty client list throws ArithmeticException.
        return clients.get(Math.floorMod(topic.toString().hashCode(), clients.size()));
    }
}

package bridge.forward;

import com.hivemq.client.mqtt.datatypes.MqttSharedTopicFilter;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves the remote subscriptions of a bridge: its SUB topic filters, shared under the bridge's
 * name, so that the clients of one bridge share the messages instead of each receiving them.
 */
@Singleton
public class Mqtt5BridgeClient {

    @Inject
    public Mqtt5BridgeClient() {
    }

    /**
     * Each SUB filter becomes "$share/<bridge name>/<filter>"; bridge b1 with filter a/# gives
     * "$share/b1/a/#". A bridge without SUB topics yields an empty list. MQTT 5 forbids "/", "+"
     * and "#" in a share name.
     */
    public @NotNull List<MqttSharedTopicFilter> getTopicFilters(final @NotNull BridgeEntity bridge) {
        return bridge.getTopicsEntity()
                .getTopicEntities()
                .stream()
                .filter(topic -> topic.getMqttMode() == MqttMode.SUB)
                .map(TopicEntity::getTopicFilter)
                .map(filter -> MqttSharedTopicFilter.of(bridge.getName(), filter))
                .collect(Collectors.toList());
    }
}

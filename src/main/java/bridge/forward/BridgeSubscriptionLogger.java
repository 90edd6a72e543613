/*
 * Writes log entries and client-registry records for the outcomes that the subscriber and
 * forwarder report. Each method fetches, on every call, a logger named after
 * BridgePublishForwarder or BridgeSubscriber, so its output appears under that class's logger
 * name. Where a client is given, the method resolves its identifier with the "Unknown Client"
 * fallback. Successful messages and subscriptions are also recorded in the client registry, while
 * failures are only logged.
 */
package bridge.forward;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.datatypes.MqttSharedTopicFilter;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5SubAckException;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import bridge.registry.ClientRegistry;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.LoggerFactory;

/**
 * This Class is used to log in case of a success or a failure of a subscription
 */
public class BridgeSubscriptionLogger {

    @NotNull
    private final ClientRegistry clientRegistry;

    BridgeSubscriptionLogger(@NotNull final ClientRegistry clientRegistry) {
        this.clientRegistry = clientRegistry;
    }

    void logSubscribedMessageProcessed(@NotNull final Mqtt5AsyncClient client, @NotNull final Mqtt5Publish publish) {
        final var log = LoggerFactory.getLogger(BridgePublishForwarder.class);
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        // The registry is updated before the level check, so it records messages even when trace
        // logging is off.
        clientRegistry.recordMessage(clientId, publish.getTopic().toString());
        if (log.isTraceEnabled()) {
            log.trace("Bridge Extension: Subscribed message processed to local topic \"{}\" with success", publish.getTopic());
        }
    }

    void logSubscribedMessageFailure(@NotNull final Mqtt5Publish publish, @NotNull final Throwable throwable) {
        final var log = LoggerFactory.getLogger(BridgePublishForwarder.class);
        // Only the exception message goes into the error entry. The stack trace appears only at
        // trace level, where SLF4J treats the trailing throwable as the exception rather than as a
        // placeholder argument.
        log.error("Bridge Extension: Subscribed message from remote topic \"{}\" could not be processed, reason: {}", publish.getTopic(), throwable.getMessage());
        if (log.isTraceEnabled()) {
            log.trace("Bridge Extension: Subscribed message from remote topic \"{}\" could not be processed. Original Stacktrace: ", publish.getTopic(), throwable);
        }
    }

    void logSubscribed(@NotNull final Mqtt5AsyncClient client, @NotNull final MqttSharedTopicFilter topicFilter) {
        final var log = LoggerFactory.getLogger(BridgeSubscriber.class);
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        // As with messages, the registry records the subscription whatever the log level.
        clientRegistry.recordSubscription(clientId, topicFilter.toString());
        if (log.isDebugEnabled()) {
            // StructuredArguments.value prints the client id in the message text and also adds it
            // as a clientId field to structured output.
            log.debug("Bridge Extension: Subscribed to remote topic filter \"{}\" with bridging MQTT client: {},", topicFilter.toString(), StructuredArguments.value("clientId", clientId));
        }
    }

    void logSubscribeRejected(@NotNull final MqttTopicFilter topicFilter, @NotNull final Mqtt5AsyncClient client, @NotNull final Mqtt5SubAckException subAckException) {
        final var log = LoggerFactory.getLogger(BridgeSubscriber.class);
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        final var subAck = subAckException.getMqttMessage();
        // The reason-code list from the SUBACK is printed whole. The subscriber requests one
        // filter per subscribe, so the list holds one code.
        log.error("Bridge Extension: Subscribe to remote topic filter \"{}\" failed. Bridging MQTT client: {} - reason code: {}", topicFilter.toString(), StructuredArguments.value("clientId", clientId), subAck.getReasonCodes());
    }

    void logSubscribeFailed(@NotNull final MqttTopicFilter topicFilter, @NotNull final Mqtt5AsyncClient client, @NotNull final Throwable throwable) {
        final var log = LoggerFactory.getLogger(BridgeSubscriber.class);
        final var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        log.error("Bridge Extension: Subscribe to remote topic filter \"{}\" failed. Bridging MQTT client: {} - with reason: {}", topicFilter.toString(), StructuredArguments.value("clientId", clientId), throwable.getMessage());
    }
}

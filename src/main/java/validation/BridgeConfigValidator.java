/*
 * Checks a parsed bridge extension configuration and collects every problem it finds as a readable
 * message in one ValidationResult. The entry point validate first checks the message-log settings.
 * It then runs the same sequence of static checks on each bridge: name, MQTT settings,
 * credentials, connection and transport, topics, MQTT version compatibility, and the vendor rules
 * for AWS or Azure remote brokers. No check stops the run; each one appends to the shared result,
 * which turns invalid on its first message, so a caller sees all problems at once. The only state
 * shared across bridges is the set of names already seen, which is used to report duplicate bridge
 * names.
 */
package validation;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extensions.bridge.configuration.entity.AuthenticationEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ConnectionEntity;
import com.hivemq.extensions.bridge.configuration.entity.DistributionEntity;
import com.hivemq.extensions.bridge.configuration.entity.ExcludedFiltersEntity;
import com.hivemq.extensions.bridge.configuration.entity.ExtensionEntity;
import com.hivemq.extensions.bridge.configuration.entity.FlowControlEntity;
import com.hivemq.extensions.bridge.configuration.entity.MessageLogEntity;
import com.hivemq.extensions.bridge.configuration.entity.MqttEntity;
import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicsEntity;
import com.hivemq.extensions.bridge.configuration.entity.WebsocketEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;
import com.hivemq.extensions.bridge.configuration.entity.tls.CipherSuitesEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreType;
import com.hivemq.extensions.bridge.configuration.entity.tls.ProtocolsEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.TlsEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.TruststoreEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bridge.util.DestinationTopicMatcher;

/**
 * Holds no instance state and every check is static, so the injected singleton only serves as the
 * entry point to validate.
 */
@Singleton
public class BridgeConfigValidator {

    /**
     * Used only for warnings and trace output that add nothing to the result, such as a token
     * under MQTT 3 or the deprecated exclude tag.
     */
    private static final @NotNull Logger logger =
            LoggerFactory.getLogger(BridgeConfigValidator.class);

    @Inject
    public BridgeConfigValidator() {
    }

    /**
     * Messages in the result appear in the order the checks run. A null entity returns a fresh
     * result with a single read-failure message and valid set to false, without running any check.
     * A configuration with no bridges is checked only for its message-log settings.
     */
    public @NotNull ValidationResult validate(final @Nullable ExtensionEntity extensionEntity) {

        final ValidationResult validationResult = new ValidationResult();
        if (extensionEntity == null) {
            return new ValidationResult(List.of("Not able to read configuration file"), false);
        }
        validateMessageLog(extensionEntity.getMessageLogEntity(), validationResult);
        // Shared by all bridges in the loop so validateBridgeName can report a name already used
        // by an earlier bridge.
        final Set<String> usedNames = new HashSet<>();
        // Each bridge runs through every check even when an earlier one failed, so one bad bridge
        // can add several messages.
        for (final BridgeEntity bridgeEntity : extensionEntity.getBridgesEntity().getBridgeEntities()) {
            validateBridgeName(bridgeEntity, validationResult, usedNames);
            validateMqttEntity(bridgeEntity, validationResult);
            validateCredentials(bridgeEntity, validationResult);
            validatePassword(bridgeEntity, validationResult);
            validateConnection(bridgeEntity, validationResult);
            validateTopics(bridgeEntity, validationResult);
            validateMqttVersion(bridgeEntity, validationResult);
            validateDistribution(bridgeEntity, validationResult);
        }
        return validationResult;
    }

    /**
     * Applies only when the remote broker uses MQTT 3.1.1; other versions pass this method without
     * any check.
     */
    static void validateMqttVersion(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        if (bridgeEntity.getMqttEntity().getMqttVersion() == MqttVersion.V_3_1_1) {
            // findAny stops at the first SUB topic, so at most one message is added per bridge,
            // however many SUB topics it has.
            bridgeEntity.getTopicsEntity()
                    .getTopicEntities()
                    .stream()
                    .filter(topicEntity -> topicEntity.getMqttMode() == MqttMode.SUB)
                    .findAny()
                    .ifPresent(topicEntity -> validationResult.addMessage("SUB mode was configured for " +
                            "bridge '" +
                            bridgeEntity.getName() +
                            "' with an Mqtt 3 remote broker. " +
                            "SUB mode is only supported for Mqtt 5 remote brokers."));
            // A token under simple authentication is only logged and not added to the result, so
            // it does not make the configuration invalid.
            final AuthenticationEntity authenticationEntity =
                    bridgeEntity.getRemoteBrokerEntity().getAuthenticationEntity();
            if (authenticationEntity != null) {
                if (authenticationEntity.getMqttSimpleAuthenticationEntity() != null &&
                        authenticationEntity.getMqttSimpleAuthenticationEntity().getToken() != null) {
                    logger.warn("<token> was defined in <mqtt-simple-authentication> for bridge '{}'. This setting is not supported for MQTT 3 and will be ignored.",
                            bridgeEntity.getName());
                }
            }
        }
    }

    /**
     * Vendor rules run only when a distribution element is present; a vendor other than AWS or
     * AZURE matches no case and adds nothing.
     */
    static void validateDistribution(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        final DistributionEntity distributionEntity = bridgeEntity.getRemoteBrokerEntity().getDistributionEntity();
        if (distributionEntity != null) {
            switch (distributionEntity.getVendor()) {
                case AWS:
                    validateAws(bridgeEntity, validationResult);
                    break;
                case AZURE:
                    validateAzure(bridgeEntity, validationResult);
                    break;
            }
        }
    }

    /**
     * Each of the three destination-topic rules scans all topics on its own, so one topic that
     * breaks several rules gets one message per rule. For example, 'a/b/c/d/e/f/g/h' has 7 slashes
     * and passes, while 'a/b/c/d/e/f/g/h/i' has 8 and is reported.
     */
    private static void validateAws(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        //check maximum number of levels allowed by AWS in destination topic filter
        bridgeEntity.getTopicsEntity()
                .getTopicEntities()
                .stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(s -> countSlashes(s) > 7)
                .forEach(s -> validationResult.addMessage("A destination topic '" +
                        s +
                        "' with more than 7 slashes ('/') was configured for an AWS remote broker for bridge '" +
                        bridgeEntity.getName() +
                        "'"));

        //check valid first character in destination topic filter
        bridgeEntity.getTopicsEntity()
                .getTopicEntities()
                .stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(s -> s.startsWith("$"))
                .forEach(s -> validationResult.addMessage("A destination topic '" +
                        s +
                        "' that starts with '$' was configured for an AWS remote broker for bridge '" +
                        bridgeEntity.getName() +
                        "'"));

        //check length of destination topic filter for AWS (max 256 chars)
        bridgeEntity.getTopicsEntity()
                .getTopicEntities()
                .stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(s -> s.length() > 256)
                .forEach(s -> validationResult.addMessage("A destination topic '" +
                        s +
                        "' that is longer than 256 chars was configured for an AWS remote broker for bridge '" +
                        bridgeEntity.getName() +
                        "'"));

        // A missing client identifier is reported alone. The length and '$' checks run only when
        // an identifier is set and do not depend on each other, so an identifier that is too long
        // and starts with '$' gets two messages.
        final String clientIdentifier = bridgeEntity.getClientIdentifier();
        if (clientIdentifier == null){
            validationResult.addMessage("No client identifier was configured for an AWS remote broker for " +
                    "bridge '" +
                    bridgeEntity.getName() +
                    "'");
        } else {
            //check maximum length of the client identifier (max 128 chars)
            if (clientIdentifier.length() > 128) {
                validationResult.addMessage("A client identifier '" +
                        clientIdentifier +
                        "' that is longer than 128 chars was configured for an AWS remote broker for bridge '" +
                        bridgeEntity.getName() +
                        "'");
            }

            //check valid first character in client identifier
            if (clientIdentifier.startsWith("$")) {
                validationResult.addMessage("A client identifier '" +
                        clientIdentifier +
                        "' that starts with '$' was configured for an AWS remote broker for bridge '" +
                        bridgeEntity.getName() +
                        "'");
            }
        }
    }

    /**
     * Counts every '/' in the string, so 'a/b/c' gives 2, one less than its number of topic
     * levels.
     */
    private static long countSlashes(final @NotNull String value) {
        return value.chars()
                .filter(ch -> ch == '/')
                .count();
    }

    /**
     * Destination topics must fully match one of the two patterns, because String.matches anchors
     * at both ends. For example 'devices/d1/messages/events/' matches the first pattern, while
     * 'devices/d1/telemetry' matches neither and is reported.
     */
    private static void validateAzure(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        //check that destination topics match the topic structure required by Azure IoT Hub
        bridgeEntity.getTopicsEntity()
                .getTopicEntities()
                .stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(s -> !s.matches("devices/.*/messages/events/.*") &&
                        !s.matches("devices/.*/modules/.*/messages/events/"))
                .forEach(s -> validationResult.addMessage("A destination topic '" +
                        s +
                        "' that does not match the topic structure that is required by Azure IoT Hub was configured " +
                        "for bridge '" +
                        bridgeEntity.getName() +
                        "'"));

        // The remote username is checked only when set and must fully match the required pattern;
        // a missing username adds no message here.
        final String remoteUser = bridgeEntity.getRemoteUser();
        if (remoteUser != null) {
            if (!remoteUser.matches(".*/.*/\\?api-version=2018-06-30")) {
                validationResult.addMessage("A remote username '" +
                        remoteUser +
                        "' that does not match the username structure that is required by Azure IoT Hub was " +
                        "configured for bridge '" +
                        bridgeEntity.getName() +
                        "'");
            }
        }

        // For Azure only the presence of a client identifier is checked; its length and first
        // character are not checked as they are for AWS.
        if (bridgeEntity.getClientIdentifier() == null) {
            validationResult.addMessage("No client identifier was configured for an Azure IoT Hub remote broker for " +
                    "bridge '" +
                    bridgeEntity.getName() +
                    "'");
        }
    }

    /**
     * Both values are tested with contains, so a value passes if any allowed keyword appears
     * anywhere in it. For example 'OUTGOING-PUBLISH' passes, while 'PUBACK' contains none of the
     * keywords and is reported. An empty string skips the check.
     */
    static void validateMessageLog(final @NotNull MessageLogEntity messageLogEntity,
                                   final @NotNull ValidationResult validationResult) {
        final String mqttPackets = messageLogEntity.getMqttPackets();
        final String logLevel = messageLogEntity.getLogLevel();

        if (!mqttPackets.isEmpty() &&
                !mqttPackets.contains("CONNECT") &&
                !mqttPackets.contains("DISCONNECT") &&
                !mqttPackets.contains("SUBSCRIBE") &&
                !mqttPackets.contains("INCOMING-PUBLISH") &&
                !mqttPackets.contains("OUTGOING-PUBLISH")) {
            validationResult.addMessage("<mqtt-packets> contains an invalid value: " + mqttPackets);
        }

        // The level follows the same contains rule: 'DEBUG' passes, 'VERBOSE' is reported, and an
        // empty level is accepted.
        if (!logLevel.isEmpty() &&
                !logLevel.contains("INFO") &&
                !logLevel.contains("WARN") &&
                !logLevel.contains("DEBUG") &&
                !logLevel.contains("TRACE") &&
                !logLevel.contains("ERROR")) {
            validationResult.addMessage("<log-level> contains an invalid value: " + logLevel);
        }
    }

    /**
     * This validation checks whether also MQTT 5 clients can have a unique CID, as they get extended with a random UUID.
     * Also the check whether a CID matches with the MQTT-3 standards, since this is a MUST from MQTT.
     *
     * @param bridgeEntity     bridge instance
     * @param validationResult validation result
     * @param usedNames        bridge names seen so far
     */
    static void validateBridgeName(
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull ValidationResult validationResult,
            final @NotNull Set<String> usedNames) {

        // Null and empty names stop here, because the duplicate, character and client-identifier
        // checks below need a non-empty name.
        if (bridgeEntity.getName() == null || bridgeEntity.getName().isEmpty()) {
            validationResult.addMessage("Bridge name is missing or contains an invalid value. Found: '" +
                    bridgeEntity.getName() +
                    "'");
        } else {
            // A repeated name is reported but not added again, so three bridges named 'b1' give
            // two duplicate messages.
            if (usedNames.contains(bridgeEntity.getName())) {
                validationResult.addMessage("Duplicate Bridge name '" + bridgeEntity.getName() + "'");
            } else {
                usedNames.add(bridgeEntity.getName());
            }

            // The pattern allows only ASCII letters, digits, '_' and '-'; 'my.bridge' fails
            // because of the dot.
            if (!bridgeEntity.getName().matches("([a-zA-Z_0-9\\-])*")) {
                validationResult.addMessage("Bridge name is only allowed to contain: \"[a-z]|[A-Z]|[0-9]|-|_\". Found: '" +
                        bridgeEntity.getName() +
                        "'");
            }

            // Validate RNG ClientId with the MQTT CID definitions
            try {
                // The name is joined with a fixed suffix and passed to the client library's
                // identifier factory. If the library rejects the combined string with
                // IllegalArgumentException, its reason is copied into the message.
                MqttClientIdentifier.of(bridgeEntity.getName() + "-Counter-Placeholder_for_rand_UUID_of_len_36_");
            } catch (final IllegalArgumentException e) {
                validationResult.addMessage("Bridge name is not suitable: " +
                        e.getMessage() +
                        " Found: '" +
                        bridgeEntity.getName() +
                        "'");
            }
        }
    }

    /**
     * This check only validates, that the username given matches the MQTT-3 definition for a String that must be UTF-8
     * encoded.
     *
     * @param bridgeEntity     bridge instance
     * @param validationResult validation result
     */
    static void validateCredentials(
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull ValidationResult validationResult) {
        // Only a configured username is checked. MqttUtf8String.of throws IllegalArgumentException
        // for strings the client library does not accept as MQTT UTF-8, and that becomes a message
        // naming the bridge.
        if (bridgeEntity.getRemoteUser() != null) {
            try {
                MqttUtf8String.of(bridgeEntity.getRemoteUser());
            } catch (final IllegalArgumentException e) {
                validationResult.addMessage("Simple authentication username is not a valid UTF-8 string for bridge '" +
                        bridgeEntity.getName() +
                        "'.");
            }
        }
    }

    static void validatePassword(
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull ValidationResult validationResult) {
        // A username without a password is accepted; only a password without a username is
        // reported.
        if (bridgeEntity.getRemotePassword() != null && bridgeEntity.getRemoteUser() == null) {
            validationResult.addMessage("Invalid MQTT 3 simple authentication: password is given but no username.");
        }
    }

    static void validateMqttEntity(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        final MqttEntity mqttEntity = bridgeEntity.getMqttEntity();
        // Without an mqtt element none of the session or flow-control checks can run, so only this
        // one message is added.
        if (mqttEntity == null) {
            validationResult.addMessage("Mqtt tag is missing.");
        } else {
            if (mqttEntity.isCleanStart() == null) {
                validationResult.addMessage("The only values that are allowed for <cleanstart> are 'true' and " +
                        "'false'. Found: " +
                        mqttEntity.isCleanStart());
            }
            // Null or negative values are reported; zero passes, so a keep-alive of 0 is accepted.
            if (mqttEntity.getKeepAlive() == null || mqttEntity.getKeepAlive().intValue() < 0) {
                validationResult.addMessage("Only positive numeric values are allowed for <keepalive>. Found: " +
                        mqttEntity.getKeepAlive());
            }
            // Session expiry follows the same rule: null or below zero is reported, and zero is
            // accepted.
            if (mqttEntity.getSessionExpiry() == null || mqttEntity.getSessionExpiry() < 0) {
                validationResult.addMessage("Only positive numeric values are allowed for <sessionexpiry>. Found: " +
                        mqttEntity.getSessionExpiry());
            }
            final FlowControlEntity flowControlEntity = mqttEntity.getFlowControlEntity();
            validateFlowControl(validationResult, flowControlEntity);
        }
    }

    /**
     * Only negative values are reported; zero passes for either limit.
     */
    static void validateFlowControl(
            final @NotNull ValidationResult validationResult, final @NotNull FlowControlEntity flowControlEntity) {
        if (flowControlEntity.getSendMaximum() < 0) {
            validationResult.addMessage("Only positive numeric values are allowed for <send-maximum>. Found: " +
                    flowControlEntity.getSendMaximum());
        }
        if (flowControlEntity.getPublishRateMaximum() < 0) {
            validationResult.addMessage("Only positive numeric values are allowed for <outbound-publish-rate-limit>. " +
                    "Found: " +
                    flowControlEntity.getPublishRateMaximum());
        }
    }

    static void validateConnection(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        // A missing connection element skips the host, port and transport checks, since
        // validateTransport reads the connection's websocket settings.
        final ConnectionEntity connectionEntity = bridgeEntity.getRemoteBrokerEntity().getConnectionEntity();
        if (connectionEntity == null) {
            validationResult.addMessage("Connection is missing for bridge '" + bridgeEntity.getName() + "'.");
        } else {
            // The host is checked only for null or empty; no address format is enforced.
            if (connectionEntity.getHost() == null || connectionEntity.getHost().isEmpty()) {
                validationResult.addMessage("Host is missing or contains an invalid value for bridge '" +
                        bridgeEntity.getName() +
                        "'.");
            }
            // The port must be set and at least 1, so 0 and negative ports are reported.
            if (connectionEntity.getPort() == null || connectionEntity.getPort().intValue() <= 0) {
                validationResult.addMessage("Port is missing or contains an invalid value for bridge '" +
                        bridgeEntity.getName() +
                        "'.");
            }
            validateTransport(bridgeEntity.getRemoteBrokerEntity(), validationResult);
        }
    }

    /**
     * TLS is checked before websocket, so their messages appear in that order. For each one, a
     * null enabled flag is reported, false skips the detailed checks, and true runs them.
     */
    private static void validateTransport(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull ValidationResult validationResult) {
        final WebsocketEntity websocketEntity = remoteBrokerEntity.getConnectionEntity().getWebsocketEntity();
        final TlsEntity tlsEntity = remoteBrokerEntity.getTlsEntity();
        if (tlsEntity != null) {
            if (tlsEntity.isEnabled() == null) {
                validationResult.addMessage("The only values that are allowed inside <enabled> of <tls> are 'true' " +
                        "and 'false'. Found: " +
                        tlsEntity.isEnabled());
            } else if (tlsEntity.isEnabled()) {
                validateTls(remoteBrokerEntity, validationResult);
            }
        }

        if (websocketEntity != null) {
            if (websocketEntity.isEnabled() == null) {
                validationResult.addMessage("The only values that are allowed inside <enabled> of <websocket> are " +
                        "'true' and 'false'. Found: " +
                        websocketEntity.isEnabled());
            } else if (websocketEntity.isEnabled()) {
                validateWebsocket(remoteBrokerEntity, validationResult);
            }
        }
    }

    /**
     * Keystore messages come before truststore messages, followed by those for cipher suites and
     * protocols.
     */
    static void validateTls(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull ValidationResult validationResult) {

        validateKeystore(remoteBrokerEntity, validationResult);

        validateTruststore(remoteBrokerEntity, validationResult);

        final CipherSuitesEntity cipherSuitesEntity = remoteBrokerEntity.getTlsEntity().getCipherSuitesEntity();
        // An absent cipher-suites element is fine; only a present element with a null or empty
        // list is reported.
        if (cipherSuitesEntity != null) {
            if (cipherSuitesEntity.getCipherSuites() == null || cipherSuitesEntity.getCipherSuites().isEmpty()) {
                validationResult.addMessage("When defining cipher suites, add at least one cipher suite or " +
                        "remove xml tag for cipher-suites.");
            }
        }

        final ProtocolsEntity protocols = remoteBrokerEntity.getTlsEntity().getProtocolsEntity();
        // Protocols follow the same rule as cipher suites: a present element needs at least one
        // entry.
        if (protocols != null) {
            if (protocols.getProtocols() == null || protocols.getProtocols().isEmpty()) {
                validationResult.addMessage("When defining protocols, add at least one protocol or " +
                        "remove xml tag for protocols.");
            }
        }
    }

    /**
     * Only the path is checked for a truststore. A null or whitespace-only path is reported with
     * host and port to identify the broker.
     */
    private static void validateTruststore(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull ValidationResult validationResult) {
        final TruststoreEntity trustStoreEntity = remoteBrokerEntity.getTlsEntity().getTrustStore();
        if (trustStoreEntity != null) {
            // JKS, P12 and WRONG each get the same path check with a different message prefix; any
            // other type adds nothing.
            final KeystoreType truststoreType = remoteBrokerEntity.getTlsEntity().getTrustStore().getKeystoreType();
            if (truststoreType == KeystoreType.JKS &&
                    (trustStoreEntity.getPath() == null || trustStoreEntity.getPath().trim().isEmpty())) {
                validationResult.addMessage("JKS truststore path for remote broker: \"" +
                        remoteBrokerEntity.getConnectionEntity().getHost() +
                        ":" +
                        remoteBrokerEntity.getConnectionEntity().getPort() +
                        "\" is missing.");
            }
            if (truststoreType == KeystoreType.P12 &&
                    (trustStoreEntity.getPath() == null || trustStoreEntity.getPath().trim().isEmpty())) {
                validationResult.addMessage("P12 truststore path for remote broker: \"" +
                        remoteBrokerEntity.getConnectionEntity().getHost() +
                        ":" +
                        remoteBrokerEntity.getConnectionEntity().getPort() +
                        "\" is missing.");
            }
            if (truststoreType == KeystoreType.WRONG &&
                    (trustStoreEntity.getPath() == null || trustStoreEntity.getPath().trim().isEmpty())) {
                validationResult.addMessage("Truststore path for remote broker: \"" +
                        remoteBrokerEntity.getConnectionEntity().getHost() +
                        ":" +
                        remoteBrokerEntity.getConnectionEntity().getPort() +
                        "\" is missing.");
            }
        }
    }

    /**
     * A keystore needs a path, a private-key password and a keystore password. Each missing one
     * adds its own message, so a keystore with none of them set gives three.
     */
    private static void validateKeystore(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull ValidationResult validationResult) {
        final KeystoreEntity keyStoreEntity = remoteBrokerEntity.getTlsEntity().getKeyStore();
        if (keyStoreEntity != null) {
            final KeystoreType keystoreType = remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystoreType();
            // The path is trimmed before the empty check, while both passwords are tested only for
            // null or empty, so a password made of spaces passes.
            if (keystoreType == KeystoreType.JKS) {
                if (keyStoreEntity.getPath() == null || keyStoreEntity.getPath().trim().isEmpty()) {
                    validationResult.addMessage("JKS keystore path for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getPrivateKeyPassword() == null || keyStoreEntity.getPrivateKeyPassword().isEmpty()) {
                    validationResult.addMessage("Private key password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getKeystorePassword() == null || keyStoreEntity.getKeystorePassword().isEmpty()) {
                    validationResult.addMessage("Keystore password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
            }

            // P12 gets the same three checks as JKS; only the prefix of the path message differs.
            if (keystoreType == KeystoreType.P12) {
                if (keyStoreEntity.getPath() == null || keyStoreEntity.getPath().trim().isEmpty()) {
                    validationResult.addMessage("P12 keystore path for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getPrivateKeyPassword() == null || keyStoreEntity.getPrivateKeyPassword().isEmpty()) {
                    validationResult.addMessage("Private key password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getKeystorePassword() == null || keyStoreEntity.getKeystorePassword().isEmpty()) {
                    validationResult.addMessage("Keystore password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
            }

            // WRONG gets the same three checks, with a generic path message.
            if (keystoreType == KeystoreType.WRONG) {
                if (keyStoreEntity.getPath() == null || keyStoreEntity.getPath().trim().isEmpty()) {
                    validationResult.addMessage("Keystore path for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getPrivateKeyPassword() == null || keyStoreEntity.getPrivateKeyPassword().isEmpty()) {
                    validationResult.addMessage("Private key password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
                if (keyStoreEntity.getKeystorePassword() == null || keyStoreEntity.getKeystorePassword().isEmpty()) {
                    validationResult.addMessage("Keystore password for remote broker: \"" +
                            remoteBrokerEntity.getConnectionEntity().getHost() +
                            ":" +
                            remoteBrokerEntity.getConnectionEntity().getPort() +
                            "\" is missing.");
                }
            }
        }
    }

    /**
     * Called only when websocket is enabled. A null or whitespace-only server path is reported
     * with host and port.
     */
    private static void validateWebsocket(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull ValidationResult validationResult) {
        final WebsocketEntity websocketEntity = remoteBrokerEntity.getConnectionEntity().getWebsocketEntity();
        if (websocketEntity.getServerPath() == null || websocketEntity.getServerPath().trim().isEmpty()) {
            validationResult.addMessage("Websocket server-path for remote broker: \"" +
                    remoteBrokerEntity.getConnectionEntity().getHost() +
                    ":" +
                    remoteBrokerEntity.getConnectionEntity().getPort() +
                    "\" is missing.");
        }
    }

    /**
     * A missing topics element and an empty topic list produce the same message.
     */
    static void validateTopics(
            final @NotNull BridgeEntity bridgeEntity, final @NotNull ValidationResult validationResult) {
        final TopicsEntity topicsEntity = bridgeEntity.getTopicsEntity();
        if (topicsEntity == null) {
            validationResult.addMessage("Topics are missing for bridge '" + bridgeEntity.getName() + "'.");
        } else {
            if (topicsEntity.getTopicEntities() == null || topicsEntity.getTopicEntities().isEmpty()) {
                validationResult.addMessage("Topics are missing for bridge '" + bridgeEntity.getName() + "'.");
            } else {
                // Keys each filter with its mode, so the same filter may appear once for PUB and
                // once for SUB.
                final Map<String, MqttMode> usedFilters = new HashMap<>();
                // Each topic with a filter goes through the duplicate, filter, exclude and
                // destination checks in that order. A topic with no filter skips all four.
                for (final TopicEntity topicEntity : topicsEntity.getTopicEntities()) {
                    if (topicEntity.getTopicFilter() == null || topicEntity.getTopicFilter().isEmpty()) {
                        validationResult.addMessage("Topic filter for bridge '" +
                                bridgeEntity.getName() +
                                "' is missing.");
                    } else {
                        // usedFilters is created per bridge, so the same filter in two different
                        // bridges is not reported as a duplicate.
                        validateDuplicateFilter(validationResult, usedFilters, topicEntity);

                        validateTopicFilter(validationResult, topicEntity);

                        validateExcludedFilters(validationResult, topicEntity);

                        validateDestinationTopic(validationResult, bridgeEntity, topicEntity);
                    }
                }
            }
        }
    }

    /**
     * The key joins filter and mode with ':'. For example 'a/+' in PUB mode becomes 'a/+:PUB': a
     * second 'a/+:PUB' is reported, while 'a/+:SUB' is stored as a new key.
     */
    private static void validateDuplicateFilter(
            final @NotNull ValidationResult validationResult,
            final @NotNull Map<String, MqttMode> usedFilters,
            final @NotNull TopicEntity topicEntity) {
        // Only a repeat of a filter with the same mode is reported.
        final String filterAndMode = topicEntity.getTopicFilter() + ":" + topicEntity.getMqttMode();
        if (usedFilters.containsKey(filterAndMode)) {
            validationResult.addMessage("Multiple identical topic filters were defined. \"" +
                    topicEntity.getTopicFilter() +
                    "\"" +
                    ":" +
                    topicEntity.getMqttMode() +
                    " already exists.");
        } else {
            usedFilters.put(filterAndMode, topicEntity.getMqttMode());
        }
    }

    /**
     * Runs three independent checks, filter syntax, mode and maximum QoS, and each adds at most
     * one message.
     */
    private static void validateTopicFilter(
            final @NotNull ValidationResult validationResult, final @NotNull TopicEntity topicEntity) {
        try {
            // MqttTopicFilter.of throws IllegalArgumentException for an invalid filter such as
            // 'a/#/b', where '#' is not last; its reason is recorded with a '[local]' prefix.
            MqttTopicFilter.of(topicEntity.getTopicFilter());
        } catch (final IllegalArgumentException e) {
            validationResult.addMessage("[local] " + e.getMessage());
        }

        // Any mode other than PUB or SUB, including null, is reported.
        if (topicEntity.getMqttMode() != MqttMode.PUB && topicEntity.getMqttMode() != MqttMode.SUB) {
            validationResult.addMessage("The only values that are allowed inside the mode tag are 'PUB' " +
                    "and 'SUB'. Found: " +
                    topicEntity.getMqttMode());
        }

        // Null is reported, as is any QoS whose enum ordinal is above 2.
        if (topicEntity.getMaxQos() == null ||
                topicEntity.getMaxQos().ordinal() > 2 ||
                topicEntity.getMaxQos().ordinal() < 0) {
            validationResult.addMessage("The only values that are allowed inside the quality of service tag " +
                    "are '0', '1' and '2'. Input value is: " +
                    topicEntity.getMaxQos());
        }
    }

    /**
     * Validates whether the excluded filters are all valid MQTT filters, the deprecated struct and the new list
     * struct are both checked and added correspondingly
     */
    static void validateExcludedFilters(
            final @NotNull ValidationResult validationResult, final @NotNull TopicEntity topicEntity) {
        // The deprecated single filter and the list entries go into one list so both are checked
        // the same way; the deprecated one comes first.
        final List<String> excludedFiltersToValidate = new ArrayList<>();

        final String excludedFilterDeprecated = topicEntity.getExcludedFilter();
        if (excludedFilterDeprecated != null && !excludedFilterDeprecated.isEmpty()) {
            // Only a warning is logged; using the deprecated tag adds no message to the result.
            logger.warn("The <exclude> tag is deprecated and might be removed in future versions, use " +
                    "<excludes> instead.");
            excludedFiltersToValidate.add(excludedFilterDeprecated);
        }

        final ExcludedFiltersEntity excludedFiltersEntity = topicEntity.getExcludedFiltersEntity();
        // Empty strings in the list are dropped before validation, so they never produce a
        // message.
        if (excludedFiltersEntity != null && !excludedFiltersEntity.getTopicFilters().isEmpty()) {
            excludedFiltersEntity.getTopicFilters()
                    .stream()
                    .filter(s -> !s.isEmpty())
                    .forEachOrdered(excludedFiltersToValidate::add);
        }
        // Each invalid filter adds its own message, so two bad excludes give two messages.
        for (final String filter : excludedFiltersToValidate) {
            try {
                MqttTopicFilter.of(filter);
            } catch (final IllegalArgumentException e) {
                validationResult.addMessage("The exclude-filter '" + filter + "' is not valid: " + e.getMessage());
            }
        }
    }

    private static void validateDestinationTopic(
            final @NotNull ValidationResult validationResult,
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull TopicEntity topicEntity) {
        // A null or empty destination skips this check.
        if (topicEntity.getDestinationTopic() != null && !topicEntity.getDestinationTopic().isEmpty()) {

            try {
                // Random placeholders turn the filter into a concrete topic: each '+' becomes the
                // first 4 characters of a UUID, and each '#' becomes the first 9, which include
                // the UUID's first hyphen. For example 'a/+/#' might become 'a/3f2c/9b1e4d7a-'.
                final String singleLevelPlaceHolder = UUID.randomUUID().toString().substring(0, 4);
                final String wcardPlaceHolder = UUID.randomUUID().toString().substring(0, 9);

                // '+' is replaced through a regex, hence the escape, while '#' uses a literal
                // replace; every occurrence of each gets the same placeholder.
                final String substitutedTopic =
                        topicEntity.getTopicFilter()
                                .replaceAll("\\+", singleLevelPlaceHolder)
                                .replace("#", wcardPlaceHolder);

                logger.trace("Bridge Extension: Validation: validate a random topic {} against destination topic {} ",
                        substitutedTopic,
                        topicEntity.getDestinationTopic());

                //check if a random substituted topic can be mapped to the destination pattern
                DestinationTopicMatcher.validate(bridgeEntity,
                        MqttTopic.of(substitutedTopic),
                        topicEntity.getDestinationTopic());
            } catch (final Exception e) {
                // Any exception is caught, so a substituted topic rejected by MqttTopic.of and a
                // destination the matcher refuses both become '[destination]' messages instead of
                // ending validation.
                validationResult.addMessage("[destination] " + e.getMessage());
            }
        }
    }
}

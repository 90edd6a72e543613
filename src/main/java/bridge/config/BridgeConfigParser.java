/*
 * Reads the bridge XML configuration from a file, substitutes placeholders in its text, unmarshals
 * it with JAXB, keeps only the enabled bridges and validates the result. parse runs the whole
 * flow. It checks the file, gets the substituted text from readSource, filters out disabled
 * bridges and calls the injected validator, with formatErrors turning validator messages into one
 * string. Every outcome comes back as a ParseResult carrying either the entity or an error text
 * instead of an exception. expandEnvVariables is a separate static helper that resolves one
 * placeholder in a given string.
 */
package bridge.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgesEntity;
import com.hivemq.extensions.bridge.configuration.entity.ExtensionEntity;

import env.EnvSubstitutor;
import validation.BridgeConfigValidator;
import validation.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeConfigParser {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeConfigParser.class);

    private final @NotNull BridgeConfigValidator validator;
    private final @NotNull EnvSubstitutor substitutor;

    public BridgeConfigParser(@NotNull final BridgeConfigValidator validator) {
        this.validator = validator;
        substitutor = new EnvSubstitutor();
    }

    /**
     * Replaces the first $ENV{...} placeholder with the value of the environment variable or, if that is not set,
     * the system property of that name.
     *
     * @param target the string to be processed.
     * @return the target string with the placeholder replaced, an empty string if no value was set.
     */
    public static @Nullable String expandEnvVariables(final @Nullable String target) {
        // String.matches must cover the whole input, so the pattern is wrapped in .* on both
        // sides.
        final String regex = ".*\\$ENV\\{.*}.*";

        if (target != null && target.matches(regex)) {
            final String envVariable = target.substring(target.indexOf("$ENV{") + "$ENV{".length(), target.indexOf("}"));
            final String envValue;
            if (System.getenv(envVariable) != null) {
                envValue = System.getenv(envVariable);
            } else {
                envValue = System.getProperty(envVariable);
            }
            if (envValue != null) {
                return target.replace("$ENV{" + envVariable + "}", envValue);
            } else {
                logger.warn("Bridge Extension: Found environment variable definition \"{}\" but no value was set!",
                        envVariable);
                // An unset name discards the whole string, not just the placeholder.
                return "";
            }
        }
        return target;
    }

    @NotNull
    public ParseResult parse(final @NotNull File config) {
        // Existence is checked before readability so each case gets its own message; neither case
        // throws.
        if (!config.exists()) {
            return new ParseResult("Configuration file " +
                    config.getAbsolutePath() +
                    " for the Bridge extension does not exist");
        }

        if (!config.canRead()) {
            return new ParseResult("Unable to read configuration file " +
                    config.getAbsolutePath() +
                    ", please check file and folder permissions");
        }

        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(ExtensionEntity.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // no DTDs or external entities in the configuration file
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            // The stream reader works on the substituted copy from readSource, so JAXB only sees
            // text after placeholder replacement and the file on disk is not changed.
            final ExtensionEntity extensionEntity =
                    (ExtensionEntity) jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(readSource(config)));

            // Read only the enabled bridges
            final List<BridgeEntity> bridgeEntityList = new ArrayList<>();
            // Disabled bridges are dropped here, so they are neither prepared with setEnv nor
            // checked by the validator below.
            for (final BridgeEntity bridgeEntity : extensionEntity.getBridgesEntity().getBridgeEntities()) {
                if (bridgeEntity.isEnabled()) {
                    bridgeEntity.setEnv();
                    bridgeEntityList.add(bridgeEntity);
                }
            }

            // A fresh BridgesEntity replaces the parsed one, so getEntity only ever exposes the
            // enabled bridges.
            final BridgesEntity enabledBridgesEntity = new BridgesEntity();
            enabledBridgesEntity.setBridgeEntities(bridgeEntityList);
            extensionEntity.setBridgesEntity(enabledBridgesEntity);

            final ValidationResult validationResult = validator.validate(extensionEntity);
            if (validationResult.isValid()) {
                return new ParseResult(extensionEntity);
            } else {
                // On failed validation the entity is discarded and only the formatted messages are
                // returned.
                return new ParseResult(formatErrors(validationResult));
            }

        } catch (final JAXBException | IOException | XMLStreamException e) {
            // Binding, read and stream failures all become an error result with the exception
            // message.
            return new ParseResult("Could not read configuration file, reason: " + e.getMessage());
        }
    }

    private @NotNull StreamSource readSource(final @NotNull File config) throws IOException {
        // The whole file is loaded into memory as UTF-8 and turned back into UTF-8 bytes after
        // substitution.
        final String xml = Files.readString(config.toPath(), StandardCharsets.UTF_8);
        final String substitute = substitutor.substitute(xml);
        final ByteArrayInputStream xmlAsStream = new ByteArrayInputStream(substitute.getBytes(StandardCharsets.UTF_8));
        return new StreamSource(xmlAsStream);
    }

    private @NotNull String formatErrors(final @NotNull ValidationResult validationResult) {
        final StringBuilder messages = new StringBuilder();
        // Each message becomes a tab-indented bullet line, e.g. messages "a" and "b" give "\t-
        // a\n\t- b\n"; no messages give an empty string.
        for (final String message : validationResult.getMessages()) {
            messages.append("\t- ").append(message).append("\n");
        }
        return messages.toString();
    }

    /**
     * Each constructor sets one field and leaves the other null, so callers test getEntity first
     * and fall back to getError.
     */
    public static class ParseResult {

        private final @Nullable ExtensionEntity entity;

        private final @Nullable String error;

        ParseResult(final @Nullable String error) {
            this.error = error;
            this.entity = null;
        }

        ParseResult(final @NotNull ExtensionEntity entity) {
            this.entity = entity;
            this.error = null;
        }

        public @Nullable ExtensionEntity getEntity() {
            return entity;
        }

        public @Nullable String getError() {
            return error;
        }
    }
}

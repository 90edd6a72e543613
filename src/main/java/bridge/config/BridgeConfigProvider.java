/*
 * Loads the bridge configuration once, at construction, from bridge-configuration.xml in the
 * injected extension home folder, using BridgeConfigParser with the injected validator. A missing
 * file or a parse or validation error is logged and thrown as ConfigException, so construction
 * fails rather than producing an unconfigured object. getExtension then returns that same parsed
 * entity on every call.
 */
package bridge.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;
import com.hivemq.extensions.bridge.configuration.entity.ExtensionEntity;

import exception.ConfigException;
import validation.BridgeConfigValidator;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
@Singleton
public class BridgeConfigProvider {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeConfigProvider.class);
    /**
     * Assigned once in the constructor and never reassigned, so reads need no locking.
     */
    private final @NotNull ExtensionEntity extension;

    @Inject
    public BridgeConfigProvider(
            final @NotNull @Named("extension-home") File extensionHomeFolder,
            final @NotNull BridgeConfigValidator bridgeConfigValidator) {

        final File configFile = new File(extensionHomeFolder, "bridge-configuration.xml");

        if (configFile.exists()) {
            extension = parseConfig(bridgeConfigValidator, configFile);
        } else {
            final String message = "Bridge Extension: No configuration file available, please add a configuration named bridge-configuration.xml at " + extensionHomeFolder;
            logger.error(message);
            throw new ConfigException(message);
        }
    }

    private @Nullable ExtensionEntity parseConfig(@NotNull final BridgeConfigValidator bridgeConfigValidator, final @NotNull File configFile) {
        final BridgeConfigParser configParser = new BridgeConfigParser(bridgeConfigValidator);
        final BridgeConfigParser.ParseResult parseResult = configParser.parse(configFile);
        // An entity means the file parsed and passed validation. An error text holds the read
        // failure or the bulleted validator messages, appended here after the file path.
        if (parseResult.getEntity() != null) {
            return parseResult.getEntity();
        } else if (parseResult.getError() != null) {
            final String message = "Bridge Extension: Configuration file " + configFile.getAbsolutePath() + " has errors:\n" + parseResult.getError();
            logger.error(message);
            throw new ConfigException(message);
        }
        return null;
    }

    public @NotNull ExtensionEntity getExtension() {
        return extension;
    }

}

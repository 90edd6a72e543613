/*
 * Loads bridge configurations through BridgeConfigProvider and BridgeConfigValidator. A test
 * copies a configuration from src/test/resources/configs into a temporary home as
 * bridge-configuration.xml. The tests check the shipped example, placeholder expansion and the
 * dropping of disabled bridges. They also check that invalid, missing and unreadable files each
 * end in a ConfigException with the expected messages.
 */
package bridge.config;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ExtensionEntity;

import exception.ConfigException;
import validation.BridgeConfigValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BridgeConfigProviderTest {

    @TempDir
    Path home;

    private ExtensionEntity load(final String config) throws IOException {
        // Files.copy fails if the target already exists, so each test can call load only once.
        Files.copy(getClass().getResourceAsStream("/configs/" + config), home.resolve("bridge-configuration.xml"));
        return new BridgeConfigProvider(home.toFile(), new BridgeConfigValidator()).getExtension();
    }

    @Test
    void exampleConfiguration_isLoaded() {
        // REMOTE_PORT is set for the tests in pom.xml
        final ExtensionEntity extension =
                new BridgeConfigProvider(new File("src/main/extension"), new BridgeConfigValidator()).getExtension();

        final BridgeEntity bridge = extension.getBridgesEntity().getBridgeEntities().get(0);
        assertEquals("remote-1", bridge.getName());
        // The port comes from REMOTE_PORT, so it holds only when the build sets that variable to
        // 1883.
        assertEquals(1883, bridge.getRemoteBrokerEntity().getConnectionEntity().getPort());
        assertEquals(2, bridge.getTopicsEntity().getTopicEntities().size());
        // The first excluded-client pattern must match the identifier "bridge-7".
        assertTrue(extension.getHopCountRemovalEntity().getExcludedClientsEntities().get(0)
                .getClientIdPattern().matcher("bridge-7").matches());
    }

    @Test
    void placeholders_areReplaced_andDisabledBridgesDropped() throws IOException {
        // Read by a $ENV{...} placeholder in placeholders.xml.
        System.setProperty("bridge.test.client", "client-from-property");

        final ExtensionEntity extension = load("placeholders.xml");

        // placeholders.xml has a disabled bridge, and only the enabled one is kept.
        assertEquals(1, extension.getBridgesEntity().getBridgeEntities().size());
        final BridgeEntity bridge = extension.getBridgesEntity().getBridgeEntities().get(0);
        // ${...} from the environment (set in pom.xml), $ENV{...} from the system property
        assertEquals("127.0.0.1", bridge.getRemoteBrokerEntity().getConnectionEntity().getHost());
        assertEquals("client-from-property", bridge.getClientIdentifier());
        // a $ENV{...} without a value empties the setting
        assertEquals("", bridge.getRemoteUser());
    }

    @Test
    void invalidConfiguration_isRefusedWithEveryMessage() {
        // One exception carries every problem of the file, so each assertion below looks for its
        // own message.
        final ConfigException exception = assertThrows(ConfigException.class, () -> load("invalid.xml"));

        final String message = exception.getMessage();
        assertTrue(message.contains("Host is missing or contains an invalid value for bridge 'broken'."), message);
        assertTrue(message.contains("[local] "), message);
        assertTrue(message.contains("Only positive numeric values are allowed for <keepalive>. Found: null"), message);
        assertTrue(message.contains("allowed inside the mode tag are 'PUB' and 'SUB'. Found: null"), message);
        // A destination placeholder for a level the filter does not have is rejected.
        assertTrue(message.contains("[destination] The destination topic 'x/{5}' uses level 5"), message);
        assertTrue(message.contains("Duplicate Bridge name 'broken'"), message);
        assertTrue(message.contains("quality of service tag are '0', '1' and '2'. Input value is: null"), message);
    }

    @Test
    void missingOrUnreadableFile_isRefused() throws IOException {
        // The home is still empty here, so the file is missing.
        final ConfigException missing = assertThrows(ConfigException.class,
                () -> new BridgeConfigProvider(home.toFile(), new BridgeConfigValidator()));
        assertTrue(missing.getMessage().contains("No configuration file available"));

        // XML that stops after the opening tags cannot be parsed.
        Files.writeString(home.resolve("bridge-configuration.xml"), "<bridge-extension><bridges>");
        final ConfigException broken = assertThrows(ConfigException.class,
                () -> new BridgeConfigProvider(home.toFile(), new BridgeConfigValidator()));
        assertTrue(broken.getMessage().contains("Could not read configuration file"), broken.getMessage());
    }
}

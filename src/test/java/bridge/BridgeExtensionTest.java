/*
 * Runs the plug-in end to end in ExampleHost with a real mosquitto as the remote broker. It checks
 * that a valid configuration connects each bridge client and that a stop disconnects them. It also
 * checks that an invalid configuration or an unreachable broker blocks the start, with the reason
 * printed and the failure counted in the metrics.
 */
package bridge;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start, connect and stop through the stand-in host, against mosquitto.
 */
class BridgeExtensionTest {

    @TempDir
    Path home;

    @Test
    void start_connectsEveryClient_andStop_disconnectsThem() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home); HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            assertTrue(run.started);
            mosquitto.awaitLog(".*New client connected .* as fixed-client .*");
            // Generated identifiers are the prefix, an index and a 36-character UUID, and "(p5" is
            // mosquitto's mark for an MQTT 5 connection.
            mosquitto.awaitLog(".*New client connected .* as generated-0-[0-9a-f-]{36} \\(p5.*");
            mosquitto.awaitLog(".*New client connected .* as generated-1-[0-9a-f-]{36} \\(p5.*");
            // Three connections: fixed-client plus the two generated clients.
            run.awaitCounter("total.connect.count", 3);

            run.stop();
            mosquitto.awaitLog(".*Client fixed-client disconnected.*");
            mosquitto.awaitLog(".*Client generated-0-.* disconnected.*");
            mosquitto.awaitLog(".*Client generated-1-.* disconnected.*");
        }
    }

    @Test
    void invalidConfiguration_isRefusedWithEveryMessage() throws Exception {
        // The port only fills @PORT@; no mosquitto is started for this test.
        try (HostRun run = new HostRun(home, "invalid.xml", 1883)) {
            assertFalse(run.started);
            // The refusal can span several printed lines, so they are joined before searching.
            final String refusal = String.join("\n", run.lines());
            assertTrue(refusal.contains("Extension start prevented: Bridge Extension: Configuration file"), refusal);
            assertTrue(refusal.contains("Host is missing or contains an invalid value for bridge 'broken'."), refusal);
            assertTrue(refusal.contains("[local] Topic filter [a/#/b]"), refusal);
        }
    }

    @Test
    void blockingStart_isRefusedWhenTheRemoteBrokerIsUnreachable() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connect is refused.
        try (HostRun run = new HostRun(home, "unreachable.xml", Mosquitto.freePort())) {
            assertFalse(run.started);
            run.awaitLine("Extension start prevented: Bridge Extension: Start failed, reason: .*Connection refused.*");
            run.awaitCounter("total.connect-failed.count", 1);
            run.awaitCounter("unreachable.unreachable-client.connect-failed.count", 1);
        }
    }
}

/*
 * Publishes through the host's "pub" command and checks what mosquitto receives from the bridge.
 * The subscriber is attached only after the three bridge connections are counted. It checks topic
 * mapping, the added hop-count property, exclusion, loop prevention, retain handling and how
 * topics are spread over a bridge's clients.
 */
package bridge;

import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Local PUBLISHes on PUB topics, forwarded through the registered consumers to mosquitto.
 */
class LocalToRemoteTest {

    @TempDir
    Path home;

    /**
     * Fails the test when nothing arrives within 10 seconds.
     */
    private static Mqtt5Publish receive(final Mqtt5BlockingClient.Mqtt5Publishes publishes) throws InterruptedException {
        final Optional<Mqtt5Publish> publish = publishes.receive(10, TimeUnit.SECONDS);
        assertTrue(publish.isPresent(), "nothing arrived at the remote broker");
        return publish.get();
    }

    private static String text(final Mqtt5Publish publish) {
        // Produces "topic payload name=value,name=value" so a whole message is compared in one
        // string.
        return publish.getTopic() + " " + new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8) + " " +
                publish.getUserProperties().asList().stream()
                        .map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(","));
    }

    @Test
    void defaultBridge_forwardsToTheMappedTopic_andDropsExcludedAndLoopingPublishes() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            // Waiting for all three connections makes sure the bridge can forward before the test
            // publishes.
            run.awaitCounter("total.connect.count", 3);
            final Mqtt5BlockingClient.Mqtt5Publishes publishes = mosquitto.subscribe("remote-subscriber", "#");

            run.host.command("pub one/a hello k=v");
            // The bridge puts one/a under remote-one/ and adds a hop count of 1 to a message that
            // came in without one.
            assertEquals("remote-one/one/a hello k=v,hmq-bridge-hop-count=1", text(receive(publishes)));

            run.host.command("pub two/private/x secret");
            // An excluded topic reaches no remote broker; only the exclude counter shows it.
            run.awaitCounter("generated.exclude.count", 1);
            // with the hop-count limit of 2, an incoming hop count of 2 becomes 3 and is dropped
            run.host.command("pub two/a dropped hmq-bridge-hop-count=2");
            // A hop count that is not a number is dropped as well, which brings the counter to 2.
            run.host.command("pub two/a dropped hmq-bridge-hop-count=many");
            run.awaitCounter("generated.loop-prevention.publish-dropped.count", 2);
            run.host.command("pub two/a passed hmq-bridge-hop-count=1");
            // An incoming hop count of 1 is incremented to 2, within the limit, so this message
            // passes.
            assertEquals("two/a passed hmq-bridge-hop-count=2", text(receive(publishes)));
            // Nothing more arrives, so neither dropped message was forwarded late.
            assertFalse(publishes.receive(500, TimeUnit.MILLISECONDS).isPresent());
        }
    }

    @Test
    void retain_isKeptOnlyWhereTheTopicPreservesIt() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            run.awaitCounter("total.connect.count", 3);
            run.host.command("pub two/r kept retain");
            run.host.command("pub plain/r dropped retain");
            // Once plain/r is in mosquitto's log, both publishes have reached it before the late
            // subscriber connects.
            mosquitto.awaitLog(".*Received PUBLISH from generated-.*'plain/r'.*");

            final Optional<Mqtt5Publish> retained =
                    mosquitto.subscribe("late-subscriber", "+/r").receive(2, TimeUnit.SECONDS);
            // A new subscriber gets only retained messages, so seeing two/r alone shows that
            // plain/r arrived without the retain flag.
            assertEquals("two/r", retained.map(p -> p.getTopic().toString()).orElse("none"));
        }
    }

    @Test
    void oneTopic_alwaysGoesThroughTheSameClient_andTopicsSpreadOverBoth() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            run.awaitCounter("total.connect.count", 3);
            for (int i = 0; i < 10; i++) {
                // Two publishes on each of ten topics, 20 in total.
                run.host.command("pub two/t" + i + " a");
                run.host.command("pub two/t" + i + " b");
            }
            run.awaitCounter("total.publish.count", 20);
            for (int i = 0; i < 10; i++) {
                // Both messages of a topic came from one client.
                assertEquals(1, senders(mosquitto, "two/t" + i));
            }
            // Across all ten topics, both clients of the bridge sent something.
            assertEquals(2, senders(mosquitto, "two/t[0-9]"));
        }
    }

    /**
     * The number of bridge clients that mosquitto received PUBLISHes on the topics from.
     */
    private static long senders(final Mosquitto mosquitto, final String topicRegex) {
        // Each matching log line is cut down to "generated-0" or "generated-1", and the distinct
        // names are counted, giving 0, 1 or 2.
        return mosquitto.log.stream()
                .filter(line -> line.matches(".*Received PUBLISH from generated-.*'" + topicRegex + "'.*"))
                .map(line -> line.replaceAll(".* from (generated-[01])-.*", "$1"))
                .distinct()
                .count();
    }
}

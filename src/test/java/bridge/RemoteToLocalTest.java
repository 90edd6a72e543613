/*
 * Publishes on mosquitto under SUB topics and checks the lines that the host's local clients print
 * when the bridge delivers. Each test waits for both subscriptions first. It checks topic mapping
 * and that a message arrives once and without hop count. It also checks clients that keep the hop
 * count, the drop of looping or invalid hop counts, and retain handling.
 */
package bridge;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * PUBLISHes on the remote broker under SUB topics, published into the local broker and received by
 * the host's local client.
 */
class RemoteToLocalTest {

    @TempDir
    Path home;

    /**
     * QoS 1, content type text/plain, the topic as payload, and the user properties a=b and the
     * given hop count.
     */
    private static void publish(final Mqtt5BlockingClient remote, final String topic, final String hopCount) {
        remote.publishWith()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .contentType("text/plain")
                .payload(topic.getBytes(StandardCharsets.UTF_8))
                .userProperties().add("a", "b").add("hmq-bridge-hop-count", hopCount).applyUserProperties()
                .send();
    }

    @Test
    void remotePublish_arrivesLocallyOnceOnTheMappedTopic_withoutHopCount() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            // Publishing before both subscriptions exist could lose messages.
            run.awaitCounter("total.subscribe.count", 2);
            final Mqtt5BlockingClient remote = mosquitto.client("remote-publisher");

            publish(remote, "remote/x/y", "0");
            // remote/x/y arrives as local/x, and its user properties keep a=b but lose the hop
            // count.
            run.awaitLine("local local-client received: topic=local/x qos=1 retain=false payload=remote/x/y " +
                    "contentType=text/plain userProperties=\\[a=b]");
            // both clients of the bridge share the subscription: each message arrives once
            for (int i = 0; i < 4; i++) {
                publish(remote, "remote/n" + i, "0");
            }
            // One message from before plus the four from the loop.
            run.awaitCounter("total.subscribed-message.count", 5);
            // Gives any duplicate delivery time to be printed before counting.
            Thread.sleep(300);
            // Five received lines for five messages, so none was delivered twice.
            assertEquals(5, run.lines("local local-client received: .*").size());
        }
    }

    @Test
    void hopCount_staysForExcludedAndMqtt3Clients_andLoopsAreDropped() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            run.awaitCounter("total.subscribe.count", 2);
            final Mqtt5BlockingClient remote = mosquitto.client("remote-publisher");

            run.host.command("client bridge-peer");
            publish(remote, "remote/excluded", "0");
            // For this client the hop count is kept, incremented from 0 to 1.
            run.awaitLine(".*topic=local/excluded .*userProperties=\\[a=b, hmq-bridge-hop-count=1]");
            run.host.command("client old-client 3");
            publish(remote, "remote/mqtt3", "1");
            // After "client old-client 3" the incoming hop count of 1 shows up as 2.
            run.awaitLine(".*topic=local/mqtt3 .*userProperties=\\[a=b, hmq-bridge-hop-count=2]");

            // with the hop-count limit of 2, an incoming hop count of 2 becomes 3 and is dropped
            publish(remote, "remote/loop", "2");
            // A hop count that is not a number is dropped as well, which brings the counter to 2.
            publish(remote, "remote/invalid", "two");
            run.awaitCounter("generated.loop-prevention.publish-dropped.count", 2);
            assertEquals(0, run.lines(".*topic=local/(loop|invalid) .*").size());
        }
    }

    @Test
    void retainedRemotePublish_staysRetainedWhereTheTopicPreservesIt() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "two-bridges.xml", mosquitto.port)) {
            run.awaitCounter("total.subscribe.count", 2);
            // The publish has no QoS set, so the expected line shows qos=0.
            mosquitto.client("remote-publisher").publishWith().topic("remote/kept").retain(true).send();

            run.awaitLine("local local-client received: topic=local/kept qos=0 retain=true .*");
        }
    }
}

/*
 * Uses the bridges in mqtt3-and-aws.xml against a mosquitto remote broker. The tests check the
 * protocol level and keepalive that mosquitto logs for the MQTT 3.1.1 and AWS clients. They also
 * check that an AWS bridge forwards a retained publish as retained, and that an MQTT 3 bridge
 * forwards with a mapped topic and no user properties.
 */
package bridge;

import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Bridges to an AWS remote broker and to MQTT 3.1.1 remote brokers, against mosquitto.
 */
class Mqtt3AndAwsTest {

    @TempDir
    Path home;

    @Test
    void awsBridge_forwardsRetainedPublishes() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "mqtt3-and-aws.xml", mosquitto.port)) {
            // Three connections must be counted before the test publishes.
            run.awaitCounter("total.connect.count", 3);
            run.host.command("pub aws/a retained-value retain");
            // The metric name is the bridge name followed by the client name.
            run.awaitCounter("aws5.aws5-client.publish.count", 1);

            final Mqtt5Publish publish =
                    mosquitto.subscribe("late-subscriber", "aws-remote/#").receive(5, TimeUnit.SECONDS).orElseThrow();
            assertEquals("aws-remote/aws/a", publish.getTopic().toString());
            assertTrue(publish.isRetain());
        }
    }

    @Test
    void mqtt3Bridge_connectsAndForwards() throws Exception {
        // mosquitto logs an MQTT 3.1.1 client as p2
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "mqtt3-and-aws.xml", mosquitto.port)) {
            // In mosquitto's log, c1 is a clean session and k60 is a 60-second keepalive.
            mosquitto.awaitLog(".*New client connected .* as v3-0-[0-9a-f-]{36} \\(p2, c1, k60\\).*");
            run.awaitCounter("total.connect.count", 3);
            final Mqtt5BlockingClient.Mqtt5Publishes publishes = mosquitto.subscribe("remote-subscriber", "v3-remote/#");
            // The QoS and the user property k=v go in with the publish, but MQTT 3.1.1 has no
            // field for the property.
            run.host.command("pub v3/a/b hello qos=1 k=v");

            final Mqtt5Publish publish = publishes.receive(5, TimeUnit.SECONDS).orElseThrow();
            // v3/a/b arrives as v3-remote/a, following the topic mapping in mqtt3-and-aws.xml.
            assertEquals("v3-remote/a hello", publish.getTopic() + " " +
                    new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8));
            // MQTT 3 carries no user properties
            assertTrue(publish.getUserProperties().asList().isEmpty());
        }
    }

    @Test
    void awsKeepAliveBelowItsMinimum_isReplacedBy60Seconds() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(home);
             HostRun run = new HostRun(home, "mqtt3-and-aws.xml", mosquitto.port)) {
            assertTrue(run.started);
            // mosquitto logs k60 for aws3-client, the keepalive that replaced the configured one.
            mosquitto.awaitLog(".*New client connected .* as aws3-client \\(p2, c1, k60\\).*");
        }
    }
}

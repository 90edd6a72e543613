/*
 * Runs a real mosquitto process with verbose logging on a free loopback port, for use as the
 * remote broker. A daemon thread copies each output line into log, which the tests search through
 * awaitLog and count. It also builds connected MQTT 5 test clients for publishing and subscribing,
 * and close ends the process.
 */
package bridge;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A real mosquitto on a free loopback port, whose verbose log the tests read.
 */
final class Mosquitto implements AutoCloseable {

    final int port;
    /**
     * A thread-safe list, because the reader thread appends to it while test threads iterate over
     * it.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Mqtt5BlockingClient> clients = new CopyOnWriteArrayList<>();
    private final Process process;

    private Mosquitto(final int port, final Process process) {
        this.port = port;
        this.process = process;
        // Reads until the process output ends, which happens when close destroys the process.
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                in.lines().forEach(log::add);
            } catch (final IOException | UncheckedIOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    static Mosquitto start(final Path folder, final String... configLines) throws Exception {
        final int port = freePort();
        final Path config = Files.createTempFile(folder, "mosquitto", ".conf");
        Files.writeString(config, "listener " + port + " 127.0.0.1\nallow_anonymous true\n" + String.join("\n", configLines) + "\n");
        // Uses /usr/sbin/mosquitto when it is executable, and otherwise looks up mosquitto on the
        // PATH.
        final String binary = Files.isExecutable(Path.of("/usr/sbin/mosquitto")) ? "/usr/sbin/mosquitto" : "mosquitto";
        final Mosquitto mosquitto = new Mosquitto(port,
                new ProcessBuilder(binary, "-v", "-c", config.toString()).redirectErrorStream(true).start());
        // Waiting for the "running" line means the listener accepts connections once start
        // returns.
        mosquitto.awaitLog(".*running.*");
        return mosquitto;
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port, and the socket is closed again
        // before the port is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to 15 seconds for a log line that matches.
     */
    String awaitLog(final String regex) throws InterruptedException {
        // 150 tries with 100 ms between them give the 15 seconds.
        for (int i = 0; i < 150; i++) {
            for (final String line : log) {
                if (line.matches(regex)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return fail("mosquitto logged no line matching " + regex + ":\n" + String.join("\n", log));
    }

    Mqtt5BlockingClient client(final String id) {
        final Mqtt5BlockingClient client = MqttClient.builder()
                .useMqttVersion5().identifier(id).serverHost("127.0.0.1").serverPort(port).buildBlocking();
        client.connect();
        clients.add(client);
        return client;
    }

    /**
     * What a new test client receives on the topic filter, retained messages first.
     */
    Mqtt5BlockingClient.Mqtt5Publishes subscribe(final String id, final String topicFilter) {
        final Mqtt5BlockingClient client = client(id);
        // The publish queue is created before subscribing, so retained messages that arrive right
        // after the subscribe are not lost.
        final Mqtt5BlockingClient.Mqtt5Publishes publishes = client.publishes(MqttGlobalPublishFilter.ALL);
        // retainAsPublished keeps the retain flag on delivered messages, which lets a test check
        // isRetain.
        client.subscribeWith().topicFilter(topicFilter).retainAsPublished(true).send();
        return publishes;
    }

    long count(final String regex) {
        return log.stream().filter(line -> line.matches(regex)).count();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits at most 5 seconds for the process to exit.
        process.waitFor(5, TimeUnit.SECONDS);
    }
}

/*
 * Starts the plug-in inside ExampleHost on a test configuration. It writes the configuration as
 * bridge-configuration.xml in the test's home, with @PORT@ replaced by the given port. Everything
 * the host prints goes into an in-memory buffer, which lines and awaitLine search, while
 * awaitCounter polls the host's metric registry. close stops the host only if it started and stop
 * has not run yet, so try-with-resources is enough to clean up.
 */
package bridge;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The plug-in started by the stand-in host on a configuration from src/test/resources/configs, whose
 * "@PORT@" is replaced by the port of the test's mosquitto.
 */
final class HostRun implements AutoCloseable {

    final ExampleHost host;
    final boolean started;
    /**
     * Wrapped in an auto-flushing PrintStream, so each printed line shows up in the buffer right
     * away for the polling methods.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private boolean stopped;

    HostRun(final Path home, final String config, final int port) throws IOException {
        final String xml = new String(HostRun.class.getResourceAsStream("/configs/" + config).readAllBytes(),
                StandardCharsets.UTF_8);
        Files.writeString(home.resolve("bridge-configuration.xml"), xml.replace("@PORT@", String.valueOf(port)));
        host = new ExampleHost(home.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        started = host.start();
    }

    List<String> lines() {
        // Reads the whole buffer again on every call, so lines printed later are included.
        return Arrays.asList(output.toString(StandardCharsets.UTF_8).split("\n"));
    }

    List<String> lines(final String regex) {
        return lines().stream().filter(line -> line.matches(regex)).collect(Collectors.toList());
    }

    /**
     * Waits up to 15 seconds for a printed line that matches.
     */
    String awaitLine(final String regex) throws InterruptedException {
        // 150 tries with 100 ms between them give the 15 seconds.
        for (int i = 0; i < 150; i++) {
            final List<String> matching = lines(regex);
            if (!matching.isEmpty()) {
                return matching.get(0);
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the String return type.
        return fail("the host printed no line matching " + regex + ":\n" + output);
    }

    /**
     * Waits up to 15 seconds for the bridge metric's counter to reach the value.
     */
    void awaitCounter(final String name, final long value) throws InterruptedException {
        long count = 0;
        // The loop ends as soon as the counter equals the value, or after 150 reads.
        for (int i = 0; i < 150 && count != value; i++) {
            // The first read has no delay, so a counter that is already reached costs no wait.
            Thread.sleep(i == 0 ? 0 : 100);
            count = host.getMetricRegistry().counter("com.hivemq.bridge-extension." + name).getCount();
        }
        assertEquals(value, count, name);
    }

    void stop() {
        host.command("stop");
        stopped = true;
    }

    @Override
    public void close() {
        // A host that refused to start is not sent a stop command.
        if (started && !stopped) {
            stop();
        }
    }
}

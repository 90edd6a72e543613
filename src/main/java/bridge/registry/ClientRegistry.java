package bridge.registry;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Per-client status of the bridge clients, and counts per topic of what each forwarded,
 * received and subscribed.
 */
@Singleton
public class ClientRegistry {

    /**
     * Holds only the latest status per client; entries are overwritten, never removed.
     */
    private final @NotNull Map<String, String> status = new ConcurrentHashMap<>();
    private final @NotNull Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

    @Inject
    public ClientRegistry() {
    }

    public void setConnected(final @NotNull String clientId, final @NotNull String endpoint) {
        status.put(clientId, "connected to " + endpoint);
    }

    public void setDisconnected(final @NotNull String clientId, final @NotNull String reason, final @NotNull String endpoint) {
        status.put(clientId, "disconnected from " + endpoint + ": " + reason);
    }

    /**
     * A PUBLISH forwarded to the remote broker.
     */
    public void recordPublish(final @NotNull String clientId, final @NotNull String topic) {
        record(clientId, "publish", topic);
    }

    /**
     * A PUBLISH received from the remote broker and published locally.
     */
    public void recordMessage(final @NotNull String clientId, final @NotNull String topic) {
        record(clientId, "message", topic);
    }

    public void recordSubscription(final @NotNull String clientId, final @NotNull String topicFilter) {
        record(clientId, "subscription", topicFilter);
    }

    private void record(final @NotNull String clientId, final @NotNull String kind, final @NotNull String topic) {
        // The key joins client, kind and topic with spaces, e.g. "c1 publish a/b". The counter is
        // created on first use and counts from 1.
        counts.computeIfAbsent(clientId + " " + kind + " " + topic, key -> new AtomicLong()).incrementAndGet();
    }
}

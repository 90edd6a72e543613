/*
 * Creates the MQTT bridge clients for every configured bridge, keeps them in a map keyed by bridge
 * entity, and connects, disconnects or re-enables them as a group. createClients must run before
 * connectAll, because connectAll looks up each configured bridge in the map and iterates the list
 * it finds there. disconnectAll and setAllBlocking walk whatever the map holds at the time of the
 * call. The map is shared with callers through getClients.
 */
package bridge.client;

import bridge.config.BridgeConfigProvider;
import bridge.id.IdSuffixProvider;
import bridge.metrics.BridgeMetrics;
import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager which holds all Bridge Clients.
 *
 */
@Singleton
public class BridgeClientManager {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(BridgeClientManager.class);

    private final @NotNull BridgeConfigProvider             configProvider;
    private final @NotNull IdSuffixProvider                 idProvider;
    private final @NotNull BridgeMetrics                    metrics;

    private final @NotNull BridgeClientFactory              clientFactory;
    /**
     * One entry per bridge, each holding an unmodifiable list; calling createClients again for the
     * same bridge replaces the entry.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clients        = new ConcurrentHashMap<>();

    @Inject
    public BridgeClientManager(
            final @NotNull BridgeConfigProvider configProvider,
            final @NotNull IdSuffixProvider idProvider,
            final @NotNull BridgeMetrics metrics,
            final @NotNull BridgeClientFactory clientFactory) {
        this.configProvider = configProvider;
        this.idProvider = idProvider;
        this.metrics = metrics;
        this.clientFactory = clientFactory;
    }

    /**
     * A bridge with an explicit client identifier gets exactly one client under that id; any other
     * bridge gets as many clients as its internal max client amount, each with a generated id.
     */
    public void createClients() {
        for (final BridgeEntity bridge : configProvider.getExtension().getBridgesEntity().getBridgeEntities()) {
            // The blocking-start flag comes from the general internal settings, so every client of
            // every bridge is created with the same value.
            final boolean blockingStart = configProvider.getExtension().getGeneralInternalEntity().isBlockingStart();
            if (bridge.getClientIdentifier() != null) {
                final BridgeClient client = clientFactory.createClient(bridge.getClientIdentifier(), bridge, blockingStart);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Bridge Extension: Bridge {} MQTT client {} added.", bridge.getName(), StructuredArguments.value("clientId", bridge.getClientIdentifier()));
                }
                clients.put(bridge, List.of(client));
            } else {
                // Falls back to a single client when the bridge has no internal entity.
                int clientAmount = 1;

                if (bridge.getInternalEntity() != null) {
                    clientAmount = bridge.getInternalEntity().getMaxClientAmount();
                }

                // A configured amount of 0 leaves the bridge mapped to an empty list, and a
                // negative amount makes the array creation throw NegativeArraySizeException.
                final BridgeClient[] bridgeClients = new BridgeClient[clientAmount];
                for (int i = 0; i < clientAmount; i++) {
                    // The id is the bridge name, the index and a fresh suffix joined by dashes,
                    // e.g. bridge "b" at index 2 gives "b-2-" followed by the suffix.
                    final String clientId = bridge.getName() + '-' + i + '-' + idProvider.getSuffix();
                    final BridgeClient client = clientFactory.createClient(clientId, bridge, blockingStart);
                    bridgeClients[i] = client;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Bridge Extension: Bridge {} MQTT client {} added.", bridge.getName(), StructuredArguments.value("clientId", clientId));
                    }
                }
                clients.put(bridge, List.of(bridgeClients));
            }
        }
    }

    /**
     * The returned future completes once every client's connect future has completed, and it
     * completes exceptionally if any of them failed. A configured bridge that has no map entry
     * makes clients.get return null, so the loop throws.
     */
    public @NotNull CompletableFuture<Void> connectAll() {
        final List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (final BridgeEntity bridge : configProvider.getExtension().getBridgesEntity().getBridgeEntities()) {
            for (final BridgeClient client : clients.get(bridge)) {
                futures.add(client.connect(metrics, bridge));
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Exceptions are caught per client, so a failing client does not stop the remaining clients
     * from being disconnected.
     */
    public void disconnectAll() {
        for (final List<BridgeClient> bridgeClients : clients.values()) {
            for (final BridgeClient client : bridgeClients) {
                final String clientId = client.getClientId();
                try {
                    client.disconnectBlocking();
                } catch (final Exception e) {
                    // A failure caused by MqttClientStateException is logged only at trace level
                    // and treated as a client that was already disconnected.
                    if (e.getCause() instanceof MqttClientStateException) {
                        LOGGER.trace("Bridge Extension: Client \"{}\" was already disconnected before shutdown.", clientId);
                    }
                    else {
                        LOGGER.error("Bridge Extension: Error when disconnecting client \"{}\". Reason: {}", clientId, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the live concurrent map itself, so callers see and can change the manager's state.
     */
    public @NotNull Map<BridgeEntity, List<BridgeClient>> getClients() {
        return clients;
    }

    /**
     * Passes true to setEnabled on every client; in BridgeMqttClient this switches reconnecting on
     * in the connection listener.
     */
    public void setAllBlocking() {
        for (final Map.Entry<BridgeEntity, List<BridgeClient>> entry : clients.entrySet()) {
            for (final BridgeClient bridgeClient : entry.getValue()) {
                bridgeClient.setEnabled(true);
            }
        }
    }
}

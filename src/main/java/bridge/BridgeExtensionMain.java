/*
 * Starts and stops the bridge inside the host broker. extensionStart builds the object graph from
 * the host's services, reads the blocking-start flag, registers the hop-count client initializer,
 * creates and connects the clients, then subscribes and registers the consumers. The graph is kept
 * in the field only when every one of those steps succeeds. extensionStop and the failure path
 * share the static stop helper, which marks the shared lifecycle state as shutting down before
 * disabling and disconnecting the clients and stopping the bucket executor.
 */
package bridge;

import bridge.client.BridgeClientManager;

import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;

import exception.ConfigException;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point that the host broker calls: loads bridge-configuration.xml from the extension home
 * folder, connects the bridge clients, subscribes to the SUB topics and registers the consumers of
 * the PUB topics.
 */
public class BridgeExtensionMain implements ExtensionMain {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeExtensionMain.class);

    /**
     * Set only after a full start. It is null before start, after a failed start and after stop,
     * which lets extensionStop skip the teardown.
     */
    private @Nullable DaggerBridgeComponent component;

    @Override
    public void extensionStart(final @NotNull ExtensionStartInput input, final @NotNull ExtensionStartOutput output) {
        // Only providers are wired here. The configuration is first read by the call inside the
        // try, so a missing or invalid file surfaces there as a ConfigException.
        final DaggerBridgeComponent component = DaggerBridgeComponent.create(
                input.getExtensionInformation().getExtensionHomeFolder(),
                Services.metricRegistry(),
                Services.publishService(),
                Builders::publish,
                EnterpriseServices.consumerService());
        try {
            // Reading this flag loads the configuration, so every later step works on a loaded
            // configuration.
            final boolean blockingStart =
                    component.bridgeConfigProvider().getExtension().getGeneralInternalEntity().isBlockingStart();
            Services.initializerRegistry().setClientInitializer(component.hopCountRemovalClientInitializer());

            final BridgeClientManager clientManager = component.bridgeClientManager();
            clientManager.createClients();
            final CompletableFuture<Void> connected = clientManager.connectAll();
            // With a blocking start, the start waits until every client has connected. A failed
            // connect then makes join throw, and the generic catch below handles it.
            if (blockingStart) {
                connected.join();
            } else {
                // Once every client has connected, the clients no longer give up reconnecting.
                connected.thenRun(clientManager::setAllBlocking);
            }
            component.bridgeSubscriber().subscribeAll();
            // Joined so that the start reports success only once the consumers are registered.
            component.bridgeConsumerRegistrar().registerConsumers().join();
            this.component = component;
            logger.info("Bridge Extension: Started.");
        } catch (final ConfigException e) {
            // A configuration error prevents startup with its own message and skips the teardown
            // that other failures get.
            output.preventExtensionStartup(e.getMessage());
        } catch (final Exception e) {
            logger.error("Bridge Extension: Start failed, reason: {}", e.getMessage());
            // Tears down whatever was built before the failure, which disconnects clients that
            // already connected and stops the executor.
            stop(component);
            output.preventExtensionStartup("Bridge Extension: Start failed, reason: " + e.getMessage());
        }
    }

    @Override
    public void extensionStop(final @NotNull ExtensionStopInput input, final @NotNull ExtensionStopOutput output) {
        if (component != null) {
            // Consumers are unregistered and waited for before the clients are disabled and
            // disconnected.
            component.bridgeConsumerRegistrar().unregisterConsumers().join();
            stop(component);
            component = null;
        }
    }

    private static void stop(final @NotNull DaggerBridgeComponent component) {
        // Set first so the listeners, which read this shared state, stop reconnecting and counting
        // while the clients below disconnect.
        component.bridgeConfig().setShuttingDown(true);
        final BridgeClientManager clientManager = component.bridgeClientManager();
        // Clients are held in groups, so each group is walked. Disabling turns off each listener's
        // reconnecting, so the disconnect that follows is not undone.
        clientManager.getClients().values().forEach(clients -> clients.forEach(client -> client.setEnabled(false)));
        clientManager.disconnectAll();
        // shutdownNow drops queued tasks, including those of the consumer registrar, which uses
        // this executor too.
        component.bucketExecutor().shutdownNow();
    }
}

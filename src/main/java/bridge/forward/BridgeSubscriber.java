/*
 * Starts the remote side of every configured bridge. For each bridge it subscribes each of that
 * bridge's clients to each topic filter the resolver returns, and routes every received message to
 * a forwarder for that bridge. One metrics recorder, one subscription logger and one forwarder are
 * built per bridge and shared by all its clients and filters. subscribeAll returns one future that
 * waits for every subscribe attempt. Each attempt is logged and counted as it completes, unless
 * the extension is shutting down by then.
 */
package bridge.forward;

import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5SubAckException;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import bridge.client.BridgeClient;
import bridge.client.BridgeClientManager;
import bridge.client.BridgeMqttClient;
import bridge.config.BridgeConfigProvider;
import bridge.lifecycle.BridgeConfig;
import bridge.metrics.BridgeMetrics;
import bridge.publish.PublishMapper;
import bridge.registry.ClientRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

/**
 * This class does the subscription of bridges and clients.
 * If a subscribe was successful or fails, a callback handles accordingly the case.
 */
public class BridgeSubscriber {

    @NotNull
    private final BridgeConfigProvider configAccessor;

    @NotNull
    private final PublishService publishService;

    @NotNull
    private final BridgeMetrics metrics;

    @NotNull
    private final ClientRegistry clientRegistry;

    @NotNull
    private final Mqtt5BridgeClient topicFilterResolver;

    /**
     * Bridge-to-clients map fetched once from the client manager in the constructor; subscribeAll
     * looks each bridge entity up in it.
     */
    @NotNull
    private final Map<BridgeEntity, List<BridgeClient>> clientsByBridge;

    @NotNull
    private final PublishMapper publishTransformer;

    /**
     * Checked in every subscribe callback, so attempts that complete during shutdown leave no logs
     * and no metrics.
     */
    @NotNull
    private final BridgeConfig shutdownState;


    @Inject
    public BridgeSubscriber(
        @NotNull final BridgeConfigProvider configAccessor,
        @NotNull final PublishService publishService,
        @NotNull final BridgeMetrics metrics,
        @NotNull final ClientRegistry clientRegistry,
        @NotNull final Mqtt5BridgeClient topicFilterResolver,
        @NotNull final BridgeClientManager clientManager,
        @NotNull final PublishMapper publishTransformer,
        @NotNull final BridgeConfig shutdownState
    ) {
        this.publishService = publishService;
        this.metrics = metrics;
        this.clientRegistry = clientRegistry;
        this.topicFilterResolver = topicFilterResolver;
        this.configAccessor = configAccessor;
        clientsByBridge = clientManager.getClients();
        this.publishTransformer = publishTransformer;
        this.shutdownState = shutdownState;
    }

    @NotNull
    public CompletableFuture<Void> subscribeAll() {
        final List<CompletableFuture<?>> completableFutures = new ArrayList<>();
        final var config = configAccessor.getExtension();
        for (final var entity : config.getBridgesEntity().getBridgeEntities()) {
            final var clientMetrics = new BridgeClientMetrics(entity, metrics);
            final var subscriptionLogger = new BridgeSubscriptionLogger(clientRegistry);
            final var forwarder = new BridgePublishForwarder(publishService, clientMetrics, subscriptionLogger, entity, metrics, publishTransformer);
            final var subscriptions = topicFilterResolver.getTopicFilters(entity);
            // A bridge with no topic filters is skipped before its clients are looked up, so it
            // gets no subscriptions and no callbacks.
            if (subscriptions.isEmpty()) {
                continue;
            }
            final var clients = clientsByBridge.get(entity);
            for (final var bridgeClient : clients) {
                // Every client registered for a bridge that has filters must be a
                // BridgeMqttClient, since the cast throws otherwise.
                final var client = (BridgeMqttClient) bridgeClient;
                for (final var subscription : subscriptions) {
                    // retainAsPublished keeps the retain flag as the remote broker sent it. Manual
                    // acknowledgement leaves acknowledging each message to the forwarder.
                    final var result = client.getClient()
                            .subscribeWith()
                            .topicFilter(subscription)
                            .retainAsPublished(true)
                            .callback(publish -> forwarder.forwardPublish(client.getClient(), publish))
                            .manualAcknowledgement(true)
                            .send();
                    // whenComplete returns a future that fails with the same exception as the
                    // subscribe, so the combined future still sees failures. A normal outcome sets
                    // subAck and an exceptional one sets throwable. An Mqtt5SubAckException
                    // carries the SUBACK and is logged with its reason codes as a rejection; any
                    // other error is logged as a failure.
                    completableFutures.add(result.whenComplete((subAck, throwable) -> {
                        if (shutdownState.isShuttingDown()) {
                            return;
                        }
                        if (subAck != null) {
                            subscriptionLogger.logSubscribed(client.getClient(), subscription);
                            clientMetrics.recordSubscribeSuccess(client.getClient());
                        }
                        if (throwable != null) {
                            clientMetrics.recordSubscribeFailure(client.getClient());
                            if (throwable instanceof Mqtt5SubAckException) {
                                final var subAckException = (Mqtt5SubAckException) throwable;
                                subscriptionLogger.logSubscribeRejected(subscription, client.getClient(), subAckException);
                            } else {
                                subscriptionLogger.logSubscribeFailed(subscription, client.getClient(), throwable);
                            }
                        }
                    }));
                }
            }
        }
        // allOf completes only after every attempt has finished, and it completes exceptionally if
        // any attempt failed. With no bridges or no filters the array is empty and the future is
        // already complete.
        return CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]));
    }

    /**
     * Completes immediately without further work.
     */
    @NotNull
    public CompletableFuture<Void> unsubscribeAll() {
        return CompletableFuture.completedFuture(null);
    }
}

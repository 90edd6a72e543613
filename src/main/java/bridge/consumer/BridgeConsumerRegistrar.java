/*
 * Builds and registers one message consumer per configured bridge that has outbound topic filters,
 * and removes them again. registerConsumers picks AwsPublishConsumer when the remote broker's
 * distribution vendor is AWS and DefaultPublishConsumer otherwise. Each consumer gets that
 * bridge's rate-limit bucket, a PublishMetrics wrapper and the one stopped flag held here. A
 * consumer's name is recorded only after its registration completes, and unregisterConsumers
 * removes those names before setting the flag, so any consumer still receiving messages cancels
 * them.
 */
package bridge.consumer;

import bridge.client.BridgeClientManager;
import bridge.config.BridgeConfigProvider;
import bridge.queue.MessageQueue;
import bridge.registry.ClientRegistry;
import bridge.client.BridgeClient;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import io.github.bucket4j.AsyncScheduledBucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registrar for bridge consumers which handle outgoing PUBLISH messages.
 */
public class BridgeConsumerRegistrar {

    private final @NotNull BridgeConfigProvider bridgeConfigProvider;
    private final @NotNull ConsumerOptionsProvider optionsProvider;
    private final @NotNull ConsumerService consumerService;
    private final @NotNull ClientRegistry publishAuditor;
    /**
     * Taken once from the connection manager. It is read during registration, so each AWS bridge
     * must already map to a non-empty client list.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge;
    private final @NotNull bridge.metrics.BridgeMetrics metrics;
    /**
     * A concurrent queue, because names are added from registration callbacks that may run on
     * other threads.
     */
    private final @NotNull ConcurrentLinkedQueue<String> registeredConsumers;
    private final @NotNull ScheduledExecutorService bucketExecutor;
    private final @NotNull ExecutorService extensionExecutor;
    private final @NotNull MessageQueue bucketProvider;
    /**
     * One flag shared by every consumer this registrar creates. It starts false and is set only by
     * unregisterConsumers.
     */
    private final @NotNull AtomicBoolean stopped;

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeConsumerRegistrar.class);

    /**
     * Creates instance of {@link BridgeConsumerRegistrar}
     *
     * @param bridgeConfigProvider  The config provider to access the parsed configuration
     * @param optionsProvider       An instance of {@link ConsumerOptionsProvider}
     * @param consumerService       (HiveMQ Extension Service) to register consumers for outgoing PUBLISH messages.
     * @param metrics               An instance of {@link bridge.metrics.BridgeMetrics}
     * @param publishAuditor        An instance of {@link bridge.registry.ClientRegistry}
     * @param connectionManager     An instance of {@link bridge.client.BridgeClientManager}
     */
    @Inject
    public BridgeConsumerRegistrar(@NotNull BridgeConfigProvider bridgeConfigProvider,
                                   @NotNull ConsumerOptionsProvider optionsProvider,
                                   @NotNull ConsumerService consumerService,
                                   @NotNull bridge.metrics.BridgeMetrics metrics,
                                   @NotNull ClientRegistry publishAuditor,
                                   @NotNull BridgeClientManager connectionManager,
                                   @NotNull MessageQueue bucketProvider,
                                   @Named("bucket-executor-service") @NotNull ScheduledExecutorService bucketExecutor,
                                   @Named("extension-executor") @NotNull ExecutorService extensionExecutor) {
        this.consumerService = consumerService;
        this.optionsProvider = optionsProvider;
        this.bridgeConfigProvider = bridgeConfigProvider;
        this.metrics = metrics;
        this.publishAuditor = publishAuditor;
        this.clientsByBridge = connectionManager.getClients();
        this.registeredConsumers = new ConcurrentLinkedQueue<>();
        this.bucketProvider = bucketProvider;
        this.bucketExecutor = bucketExecutor;
        this.extensionExecutor = extensionExecutor;
        this.stopped = new AtomicBoolean(false);
    }

    /**
     * Registers dedicated consumer for every {@link BridgeEntity} which handle the bridge relevant configuration
     *
     * @return A {@link CompletableFuture} to determine whether all consumers are registered successfully
     */
    public @NotNull CompletableFuture<Void> registerConsumers() {
        // The returned future completes when every registration has completed, and completes
        // exceptionally if any of them fails. With no eligible bridges it is already complete.
        final List<CompletableFuture<?>> futureConsumers = new ArrayList<>();

        for (final BridgeEntity bridgeEntity : bridgeConfigProvider.getExtension().getBridgesEntity().getBridgeEntities()) {
            final ConsumerOptions options =
                    optionsProvider.buildConsumerOptions(bridgeEntity);

            // Null options mean the bridge has no PUB topic filters, so no consumer is created for
            // it.
            if (options == null) {
                continue;
            }

            final AsyncScheduledBucket bucket = bucketProvider.getBucket(bridgeEntity);

            final var bridgeMetrics =
                    new PublishMetrics(bridgeEntity, metrics);

            final MessageConsumer consumer;

            if (bridgeEntity.getRemoteBrokerEntity().getDistributionEntity() != null &&
                    bridgeEntity.getRemoteBrokerEntity().getDistributionEntity().getVendor() == Vendor.AWS
            ) {
                // Only AWS consumers get the extra bucket, which throttles retained messages.
                final AsyncScheduledBucket retainedBucket = bucketProvider.getRetainedBucket(bridgeEntity);
                // The AWS path uses only the first client of the bridge. A missing map key throws
                // NullPointerException, and an empty list throws IndexOutOfBoundsException.
                final var client = clientsByBridge.get(bridgeEntity).get(0);
                consumer = new AwsPublishConsumer(
                        client,
                        bridgeEntity,
                        bridgeMetrics,
                        publishAuditor,
                        stopped,
                        bucket,
                        retainedBucket,
                        bucketExecutor);
            } else {
                consumer = new DefaultPublishConsumer(
                        clientsByBridge,
                        bridgeEntity,
                        bridgeMetrics,
                        metrics,
                        publishAuditor,
                        stopped,
                        bucket,
                        bucketExecutor);
            }

            // Lowercasing with Locale.ROOT keeps the name the same whatever the default locale is.
            final var consumerName = bridgeEntity.getName().toLowerCase(Locale.ROOT);
            logger.debug("Bridge Extension: Register consumer {} for bridge {} ", consumerName, bridgeEntity.getName());
            // The supplier returns the same instance on every call, so all uses share its buckets
            // and in-flight map.
            futureConsumers.add(consumerService.registerConsumer(
                            consumerName,
                            options,
                            () -> {
                                return consumer;
                            }
                    ).thenRun(() -> {
                        // Only names whose registration succeeded are recorded, so
                        // unregisterConsumers never removes a name that failed.
                        registeredConsumers.add(consumerName);
                    })
            );
        }
        return CompletableFuture.allOf(futureConsumers.toArray(new CompletableFuture[0]));
    }

    /**
     * Unregisters all consumers for every {@link BridgeEntity}
     *
     * @return A {@link CompletableFuture} that UNREGISTER the consumer
     */
    public @NotNull CompletableFuture<Void> unregisterConsumers() {
        // Iterates the queue's current contents and does not empty it.
        final List<CompletableFuture<?>> futureRemovals = new ArrayList<>();
        for (final String consumerName : registeredConsumers) {
            futureRemovals.add(consumerService.removeConsumer(consumerName));
        }

        // The flag is set only after all removals succeed; if any removal fails, thenRun is
        // skipped and the flag stays false.
        return CompletableFuture.allOf(futureRemovals.toArray(new CompletableFuture[0])).thenRun(() -> stopped.set(true));
    }
}

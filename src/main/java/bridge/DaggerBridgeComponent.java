/*
 * Wires the extension's objects by hand. create takes the host's extension home, metric registry,
 * publish service, publish builder supplier and consumer service. initialize then turns every
 * other object into a provider wrapped in DoubleCheck, so the first get builds the object and
 * later calls return that same instance. The providers draw on each other, so a single
 * ClientRegistry, BridgeMetrics, lifecycle BridgeConfig and BridgeClientManager reach everything
 * that uses them. The scheduled executor is the one object made eagerly, and it is handed out as
 * is.
 */
package bridge;

import bridge.client.BridgeClientFactory;
import bridge.client.BridgeClientManager;
import bridge.client.BridgeClientManagerFactory;
import bridge.config.BridgeConfigProvider;
import bridge.config.BridgeConfigProviderFactory;
import bridge.consumer.BridgeConsumerRegistrar;
import bridge.consumer.ConsumerOptionsProvider;
import bridge.consumer.ConsumerOptionsProviderFactory;
import bridge.forward.BridgeSubscriber;
import bridge.forward.Mqtt5BridgeClient;
import bridge.hopcount.HopCountRemovalClientInitializer;
import bridge.hopcount.HopCountRemovalInterceptor;
import bridge.hopcount.HopCountRemovalInterceptorFactory;
import bridge.id.IdSuffixProvider;
import bridge.lifecycle.BridgeConfig;
import bridge.metrics.BridgeMetrics;
import bridge.metrics.BridgeMetricsFactory;
import bridge.publish.PublishMapper;
import bridge.publish.PublishMapperFactory;
import bridge.queue.MessageQueue;
import bridge.registry.ClientRegistry;
import bridge.tls.TlsManagerFactories;
import bridge.tls.TlsManagerFactoriesFactory;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import validation.BridgeConfigValidator;
import validation.BridgeConfigValidatorFactory;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * The extension's object graph: the host's services come in, every other object is built once
 * through its factory, behind {@link DoubleCheck}. Nothing is built before it is first asked for.
 */
public final class DaggerBridgeComponent {
  /**
   * Only objects exposed by an accessor are kept in fields; the rest stay local to initialize and
   * live on inside the lambdas that use them.
   */
  private Provider<BridgeConfigProvider> bridgeConfigProvider;

  private Provider<BridgeMetrics> bridgeMetricsProvider;

  private Provider<ClientRegistry> clientRegistryProvider;

  /**
   * Holds the lifecycle BridgeConfig, not the configuration file. The same instance goes to the
   * client factory's listeners, to the subscriber and to stop.
   */
  private Provider<BridgeConfig> bridgeConfigStateProvider;

  private Provider<BridgeClientManager> bridgeClientManagerProvider;

  private Provider<HopCountRemovalClientInitializer> hopCountRemovalClientInitializerProvider;

  private Provider<BridgeConsumerRegistrar> bridgeConsumerRegistrarProvider;

  private Provider<BridgeSubscriber> bridgeSubscriberProvider;

  /**
   * Exists as soon as the component does, even if nothing else is ever built, so stop can always
   * shut it down.
   */
  private final ScheduledExecutorService bucketExecutor = Executors.newSingleThreadScheduledExecutor();

  private DaggerBridgeComponent(File extensionHome, MetricRegistry metricRegistry,
      PublishService publishService, Provider<PublishBuilder> publishBuilderProvider,
      ConsumerService consumerService) {
    initialize(extensionHome, metricRegistry, publishService, publishBuilderProvider, consumerService);
  }

  /**
   * The only way to obtain the component; construction wires providers but builds nothing.
   */
  public static DaggerBridgeComponent create(File extensionHome, MetricRegistry metricRegistry,
      PublishService publishService, Provider<PublishBuilder> publishBuilderProvider,
      ConsumerService consumerService) {
    return new DaggerBridgeComponent(extensionHome, metricRegistry, publishService,
        publishBuilderProvider, consumerService);
  }

  private void initialize(final File extensionHome, final MetricRegistry metricRegistry,
      final PublishService publishService, final Provider<PublishBuilder> publishBuilderProvider,
      final ConsumerService consumerService) {
    final Provider<BridgeConfigValidator> validatorProvider = BridgeConfigValidatorFactory.create();
    // InstanceFactory wraps a ready value as a provider. The file under the extension home is read
    // only when this provider's get is first called.
    this.bridgeConfigProvider =
        DoubleCheck.provider(
            BridgeConfigProviderFactory.create(InstanceFactory.create(extensionHome), validatorProvider));
    this.bridgeMetricsProvider =
        DoubleCheck.provider(BridgeMetricsFactory.create(InstanceFactory.create(metricRegistry)));
    // singleton wraps a constructor reference or lambda the same way, so these objects are also
    // built once.
    this.clientRegistryProvider = singleton(ClientRegistry::new);
    this.bridgeConfigStateProvider = singleton(BridgeConfig::new);
    final Provider<TlsManagerFactories> tlsManagerFactoriesProvider =
        DoubleCheck.provider(TlsManagerFactoriesFactory.create());
    // The lambda reads the provider fields through this only when first called, and that happens
    // after initialize has assigned them all, so assignment order inside initialize does not
    // matter.
    final Provider<BridgeClientFactory> bridgeClientFactoryProvider =
        singleton(() -> new BridgeClientFactory(bridgeMetricsProvider.get(),
            clientRegistryProvider.get(), bridgeConfigStateProvider.get(), tlsManagerFactoriesProvider.get()));
    // The consumer registrar and the subscriber both receive this same manager instance.
    this.bridgeClientManagerProvider =
        DoubleCheck.provider(
            BridgeClientManagerFactory.create(bridgeConfigProvider,
                singleton(IdSuffixProvider::new), bridgeMetricsProvider, bridgeClientFactoryProvider));
    final Provider<PublishMapper> publishMapperProvider =
        DoubleCheck.provider(PublishMapperFactory.create(publishBuilderProvider));
    final Provider<HopCountRemovalInterceptor> hopCountRemovalInterceptorProvider =
        DoubleCheck.provider(HopCountRemovalInterceptorFactory.create());
    this.hopCountRemovalClientInitializerProvider =
        singleton(() -> new HopCountRemovalClientInitializer(bridgeConfigProvider.get(),
            hopCountRemovalInterceptorProvider.get()));
    final Provider<ConsumerOptionsProvider> consumerOptionsProvider =
        DoubleCheck.provider(ConsumerOptionsProviderFactory.create());
    // One MessageQueue, so each bridge keeps a single set of rate-limit buckets for as long as the
    // component lives.
    final Provider<MessageQueue> messageQueueProvider = singleton(MessageQueue::new);
    // The bucket executor also serves as the extension executor.
    this.bridgeConsumerRegistrarProvider =
        singleton(() -> new BridgeConsumerRegistrar(bridgeConfigProvider.get(),
            consumerOptionsProvider.get(), consumerService, bridgeMetricsProvider.get(),
            clientRegistryProvider.get(), bridgeClientManagerProvider.get(), messageQueueProvider.get(),
            bucketExecutor, bucketExecutor));
    // Holds no state; the subscriber uses it to turn a bridge's SUB topics into filters shared
    // under the bridge's name.
    final Provider<Mqtt5BridgeClient> mqtt5BridgeClientProvider = singleton(Mqtt5BridgeClient::new);
    // Shares the client registry, manager and lifecycle state with the consumer registrar and the
    // client factory.
    this.bridgeSubscriberProvider =
        singleton(() -> new BridgeSubscriber(bridgeConfigProvider.get(), publishService,
            bridgeMetricsProvider.get(), clientRegistryProvider.get(), mqtt5BridgeClientProvider.get(),
            bridgeClientManagerProvider.get(), publishMapperProvider.get(), bridgeConfigStateProvider.get()));
  }

  /**
   * Behaves the same as DoubleCheck.provider; it is used where a constructor is called directly
   * instead of through a factory class.
   */
  private static <T> Provider<T> singleton(final Provider<T> provider) {
    return DoubleCheck.provider(provider);
  }

  /**
   * Loads the configuration on first call; throws {@link exception.ConfigException} when it is
   * missing or invalid.
   */
  public BridgeConfigProvider bridgeConfigProvider() {
    return bridgeConfigProvider.get();
  }

  /**
   * Called by stop even after a failed start, in which case this call builds the instance.
   */
  public BridgeConfig bridgeConfig() {
    return bridgeConfigStateProvider.get();
  }

  public BridgeClientManager bridgeClientManager() {
    return bridgeClientManagerProvider.get();
  }

  public HopCountRemovalClientInitializer hopCountRemovalClientInitializer() {
    return hopCountRemovalClientInitializerProvider.get();
  }

  public BridgeSubscriber bridgeSubscriber() {
    return bridgeSubscriberProvider.get();
  }

  public BridgeConsumerRegistrar bridgeConsumerRegistrar() {
    return bridgeConsumerRegistrarProvider.get();
  }

  /**
   * The same executor is passed to the consumer registrar in both of its executor roles.
   */
  public ScheduledExecutorService bucketExecutor() {
    return bucketExecutor;
  }
}

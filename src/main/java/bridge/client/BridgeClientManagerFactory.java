/*
 * Dagger factory that supplies BridgeClientManager instances. create only wraps the four
 * providers, and nothing is resolved until get is called. Each get call resolves every provider
 * and builds a new manager through newInstance, so this class alone does not reuse instances.
 * newInstance lets a caller build a manager directly from ready objects.
 */
package bridge.client;

import bridge.config.BridgeConfigProvider;
import bridge.id.IdSuffixProvider;
import bridge.metrics.BridgeMetrics;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BridgeClientManagerFactory implements Factory<BridgeClientManager> {
  private final Provider<BridgeConfigProvider> configProvider;

  private final Provider<IdSuffixProvider> idProvider;

  private final Provider<BridgeMetrics> metricsProvider;

  private final Provider<BridgeClientFactory> clientFactoryProvider;

  public BridgeClientManagerFactory(Provider<BridgeConfigProvider> configProvider,
      Provider<IdSuffixProvider> idProvider, Provider<BridgeMetrics> metricsProvider,
      Provider<BridgeClientFactory> clientFactoryProvider) {
    this.configProvider = configProvider;
    this.idProvider = idProvider;
    this.metricsProvider = metricsProvider;
    this.clientFactoryProvider = clientFactoryProvider;
  }

  @Override
  public BridgeClientManager get() {
    // Providers are resolved in the constructor's parameter order: config, id suffix, metrics,
    // client factory.
    return newInstance(configProvider.get(), idProvider.get(), metricsProvider.get(), clientFactoryProvider.get());
  }

  public static BridgeClientManagerFactory create(Provider<BridgeConfigProvider> configProvider,
      Provider<IdSuffixProvider> idProvider, Provider<BridgeMetrics> metricsProvider,
      Provider<BridgeClientFactory> clientFactoryProvider) {
    return new BridgeClientManagerFactory(configProvider, idProvider, metricsProvider, clientFactoryProvider);
  }

  /**
   * Skips the providers and passes the given dependencies straight to the manager constructor.
   */
  public static BridgeClientManager newInstance(BridgeConfigProvider configProvider, IdSuffixProvider idProvider,
      BridgeMetrics metrics, BridgeClientFactory clientFactory) {
    return new BridgeClientManager(configProvider, idProvider, metrics, clientFactory);
  }
}

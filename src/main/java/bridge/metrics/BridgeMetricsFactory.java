/*
 * Dagger factory that builds a BridgeMetrics from a provided MetricRegistry. Each get asks the
 * provider for the registry and constructs a new BridgeMetrics, but because metrics are kept by
 * name in the registry, separate instances over one registry update the same metrics.
 */
package bridge.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BridgeMetricsFactory implements Factory<BridgeMetrics> {
  private final Provider<MetricRegistry> metricsProvider;

  public BridgeMetricsFactory(Provider<MetricRegistry> metricsProvider) {
    this.metricsProvider = metricsProvider;
  }

  @Override
  public BridgeMetrics get() {
    return newInstance(metricsProvider.get());
  }

  public static BridgeMetricsFactory create(Provider<MetricRegistry> metricsProvider) {
    return new BridgeMetricsFactory(metricsProvider);
  }

  public static BridgeMetrics newInstance(MetricRegistry metrics) {
    return new BridgeMetrics(metrics);
  }
}

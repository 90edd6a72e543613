/*
 * Supplies ConsumerOptionsProvider instances to Dagger. get and newInstance each build a new
 * provider, while create returns one factory shared through a holder class that is initialised on
 * first use.
 */
package bridge.consumer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class ConsumerOptionsProviderFactory implements Factory<ConsumerOptionsProvider> {
  @Override
  public ConsumerOptionsProvider get() {
    return newInstance();
  }

  public static ConsumerOptionsProvider newInstance() {
    return new ConsumerOptionsProvider();
  }

  public static ConsumerOptionsProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  private static final class InstanceHolder {
    private static final ConsumerOptionsProviderFactory INSTANCE = new ConsumerOptionsProviderFactory();
  }
}

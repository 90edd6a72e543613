package bridge.consumer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class ConsumerOptionsProviderFactory implements Factory<ConsumerOptionsProvider> {
  @Override
  public ConsumerOptionsProvider get() {
    return provideInstance();
  }

  public static ConsumerOptionsProvider provideInstance() {
    return new ConsumerOptionsProvider();
  }

  public static ConsumerOptionsProviderFactory sharedFactory() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Holder class makes the shared factory load lazily and thread-safely on first use.
   */
  private static final class InstanceHolder {
    private static final ConsumerOptionsProviderFactory INSTANCE = new ConsumerOptionsProviderFactory();
  }
}

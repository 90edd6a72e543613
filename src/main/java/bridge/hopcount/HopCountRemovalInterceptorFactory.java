/*
 * Dagger factory for the hop-count removal interceptor. create returns one factory instance that
 * the holder class builds lazily on first use, while get and newInstance construct a new
 * interceptor on every call.
 */
package bridge.hopcount;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HopCountRemovalInterceptorFactory implements Factory<HopCountRemovalInterceptor> {
  @Override
  public HopCountRemovalInterceptor get() {
    return newInstance();
  }

  public static HopCountRemovalInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HopCountRemovalInterceptor newInstance() {
    return new HopCountRemovalInterceptor();
  }

  private static final class InstanceHolder {
    private static final HopCountRemovalInterceptorFactory INSTANCE = new HopCountRemovalInterceptorFactory();
  }
}

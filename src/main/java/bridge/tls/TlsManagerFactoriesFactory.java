/*
 * Dagger factory for TlsManagerFactories, which needs no dependencies. create always returns one
 * shared factory held in a holder class initialised on first use, while get and newInstance
 * construct a new TlsManagerFactories on every call.
 */
package bridge.tls;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TlsManagerFactoriesFactory implements Factory<TlsManagerFactories> {
  @Override
  public TlsManagerFactories get() {
    return newInstance();
  }

  public static TlsManagerFactoriesFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TlsManagerFactories newInstance() {
    return new TlsManagerFactories();
  }

  private static final class InstanceHolder {
    @SuppressWarnings("InlineMeInliner")
    private static final TlsManagerFactoriesFactory INSTANCE = new TlsManagerFactoriesFactory();
  }
}

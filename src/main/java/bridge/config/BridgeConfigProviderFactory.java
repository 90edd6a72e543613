/*
 * Builds BridgeConfigProvider instances from two injected providers, one for the extension home
 * folder and one for the validator. get resolves both providers on every call and hands the values
 * to newInstance, which calls the constructor directly. create only wraps the two providers in a
 * new factory.
 */
package bridge.config;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import validation.BridgeConfigValidator;

import java.io.File;

import javax.inject.Provider;

@DaggerGenerated
public final class BridgeConfigProviderFactory implements Factory<BridgeConfigProvider> {
  private final Provider<File> fileProvider;

  private final Provider<BridgeConfigValidator> validatorProvider;

  public BridgeConfigProviderFactory(Provider<File> fileProvider,
      Provider<BridgeConfigValidator> validatorProvider) {
    this.fileProvider = fileProvider;
    this.validatorProvider = validatorProvider;
  }

  @Override
  public BridgeConfigProvider get() {
    return newInstance(fileProvider.get(), validatorProvider.get());
  }

  public static BridgeConfigProviderFactory create(Provider<File> fileProvider,
      Provider<BridgeConfigValidator> validatorProvider) {
    return new BridgeConfigProviderFactory(fileProvider, validatorProvider);
  }

  public static BridgeConfigProvider newInstance(File file, BridgeConfigValidator validator) {
    return new BridgeConfigProvider(file, validator);
  }
}

/*
 * Builds PublishMapper instances for Dagger from a stored PublishBuilder provider. get delegates
 * to newInstance, so each call constructs a new mapper, while the static create and newInstance
 * entry points let the object graph obtain the factory or a mapper directly.
 */
package bridge.publish;

import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PublishMapperFactory implements Factory<PublishMapper> {
  private final Provider<PublishBuilder> builderProvider;

  public PublishMapperFactory(Provider<PublishBuilder> builderProvider) {
    this.builderProvider = builderProvider;
  }

  @Override
  public PublishMapper get() {
    return newInstance(builderProvider);
  }

  public static PublishMapperFactory create(Provider<PublishBuilder> builderProvider) {
    return new PublishMapperFactory(builderProvider);
  }

  public static PublishMapper newInstance(Provider<PublishBuilder> builderProvider) {
    return new PublishMapper(builderProvider);
  }
}

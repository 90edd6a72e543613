/*
 * Dagger factory for BridgeConfigValidator: get and createValidator both go through newInstance,
 * which builds a new validator on each call, while create returns one shared factory held by
 * SingletonHolder.
 */
package validation;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class BridgeConfigValidatorFactory implements Factory<BridgeConfigValidator> {

    @Override
    public BridgeConfigValidator get() {
        return createValidator();
    }

    public BridgeConfigValidator createValidator() {
        return newInstance();
    }

    public static BridgeConfigValidatorFactory create() {
        return SingletonHolder.INSTANCE;
    }

    public static BridgeConfigValidator newInstance() {
        return new BridgeConfigValidator();
    }

    private static final class SingletonHolder {
        private static final BridgeConfigValidatorFactory INSTANCE = new BridgeConfigValidatorFactory();
    }
}

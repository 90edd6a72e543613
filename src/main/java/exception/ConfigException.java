package exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The configuration is missing or invalid; the message says why.
 */
public class ConfigException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that declare no throws clause.
     */
    public ConfigException(final @NotNull String message) {
        super(message);
    }
}

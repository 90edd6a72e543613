package bridge.id;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Random suffix of generated client identifiers: a 36-character UUID.
 */
@Singleton
public class IdSuffixProvider {

    @Inject
    public IdSuffixProvider() {
    }

    /**
     * A new value on every call, 8-4-4-4-12 hex digits joined by hyphens; never the same across
     * calls or restarts.
     */
    public @NotNull String getSuffix() {
        return UUID.randomUUID().toString();
    }
}

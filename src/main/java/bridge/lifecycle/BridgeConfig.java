package bridge.lifecycle;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The extension's lifecycle state: set to shutting down when the extension stops, so listeners no
 * longer reconnect or count.
 */
@Singleton
public class BridgeConfig {

    /**
     * Volatile, so stop()'s write is seen by listener threads without locking. It is only ever set
     * to true; each start builds a fresh instance.
     */
    private volatile boolean shuttingDown = false;

    @Inject
    public BridgeConfig() {
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(final boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }
}

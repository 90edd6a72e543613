/*
 * Hostname verifier whose verify method returns true for every host name and SSL session it is
 * given; the host name passed to the constructor is only stored in a field.
 */
package bridge.client;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier{
    private final @NotNull String hostname;

    public AllowAllHostnameVerifier(final @NotNull String hostname) {
        this.hostname = hostname;
    }

    @Override
    public boolean verify(@Nullable final String hostname, @NotNull final SSLSession sslSession) {
        return true;
    }
}

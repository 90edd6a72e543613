/*
 * Turns a remote broker's TLS configuration into JSSE trust and key manager factories, plus
 * optional cipher suite and protocol lists. The two public create methods check whether a
 * truststore or keystore is configured, dispatch on its declared type to a JKS or PKCS12 loader,
 * and return null when nothing is set or the type is unusable. Each loader cleans the configured
 * path, opens the file into a KeyStore with the optional password, and initialises a factory with
 * the platform default algorithm. The class keeps no state beyond its logger, so its methods can
 * be called in any order.
 */
package bridge.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreType;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.logstash.logback.argument.StructuredArguments.value;

@Singleton
public class TlsManagerFactories {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(TlsManagerFactories.class);

    /**
     * Takes no dependencies; the empty injectable constructor is all the container needs to create
     * the singleton.
     */
    @Inject
    public TlsManagerFactories() {
    }

    /**
     * Returns null when no truststore is configured, when its type is WRONG, or for any type other
     * than JKS and P12. Callers must only pass entities that have a TLS section: the assert checks
     * this only when assertions are enabled, otherwise a missing section throws
     * NullPointerException on the following line.
     */
    public @Nullable TrustManagerFactory createTrustManagerFactory(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity,
            final @NotNull String clientId) {

        assert remoteBrokerEntity.getTlsEntity() != null;
        if (remoteBrokerEntity.getTlsEntity().getTrustStore() != null) {

            final KeystoreType keystoreType =
                    remoteBrokerEntity.getTlsEntity().getTrustStore().getKeystoreType();

            // WRONG is the only rejected type logged at warn; the final else returns null for any
            // other type without logging.
            if (keystoreType == KeystoreType.WRONG) {
                LOG.warn("Bridge Extension: {}: Cannot identify truststore type. " +
                        "Please use JKS or P12 files.", clientId);
                return null;
            } else if (keystoreType == KeystoreType.JKS) {
                // value(...) fills the {} placeholder and also attaches clientId as a structured
                // field to JSON log output.
                LOG.debug("Bridge Extension: {}: Using TLS truststore with jks files.", value("clientId", clientId));
                return createJksTrustManagerFactory(remoteBrokerEntity);
            } else if (keystoreType == KeystoreType.P12) {
                LOG.debug("Bridge Extension: {}: Using TLS truststore with p12 files.", value("clientId", clientId));
                return createPkcs12TrustManagerFactory(remoteBrokerEntity);
            } else {
                return null;
            }
        } else {
            LOG.trace("Bridge Extension: {}: No TLS truststore set.", value("clientId", clientId));
            return null;
        }
    }

    /**
     * Mirrors createTrustManagerFactory for the keystore: null when no keystore is configured,
     * when its type is WRONG, or for any value other than JKS and P12; otherwise the loader's
     * result is returned unchanged.
     */
    public @Nullable KeyManagerFactory createKeyManagerFactory(
            final @NotNull RemoteBrokerEntity remoteBrokerEntity,
            final @NotNull String clientId) {

        assert remoteBrokerEntity.getTlsEntity() != null;
        if (remoteBrokerEntity.getTlsEntity().getKeyStore() != null) {
            final KeystoreType keystoreType =
                    remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystoreType();

            if (keystoreType == KeystoreType.WRONG) {
                LOG.warn("Bridge Extension: {}: " +
                        "Using TLS keystore wrong certificates. Please use JKS or P12 files.", clientId);
                return null;
            } else if (keystoreType == KeystoreType.JKS) {
                LOG.debug("Bridge Extension: {}: Using TLS keystore with jks files.", value("clientId", clientId));
                return createJksKeyManagerFactory(remoteBrokerEntity);
            } else if (keystoreType == KeystoreType.P12) {
                LOG.debug("Bridge Extension: {}: Using TLS keystore with p12 files.", value("clientId", clientId));
                return createPkcs12KeyManagerFactory(remoteBrokerEntity);
            } else {
                return null;
            }
        } else {
            LOG.trace("Bridge Extension: {}: No TLS keystore set.", value("clientId", clientId));
            return null;
        }
    }

    @SneakyThrows
    private @NotNull TrustManagerFactory createJksTrustManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {
        try {
            assert remoteBrokerEntity.getTlsEntity() != null;
            assert remoteBrokerEntity.getTlsEntity().getTrustStore() != null;
            assert remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() != null;
            final TrustManagerFactory trustManagerFactory
                    = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final char[] password;
            String trustStorePassword = remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword();
            // A missing password is passed to KeyStore.load as null, which still loads the store
            // but skips the password integrity check.
            if (trustStorePassword == null) {
                password = null;
            } else {
                password = trustStorePassword.toCharArray();
            }
            // cleanPath never returns null for a non-null input; a null configured path with
            // assertions disabled already throws NullPointerException inside cleanPath, which
            // neither catch block handles.
            String path = Objects.requireNonNull(cleanPath(remoteBrokerEntity.getTlsEntity().getTrustStore().getPath()));
            final KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(new FileInputStream(path), password);
            // Initialising with only a KeyStore makes the certificates in that store the trust
            // anchors for checking the remote broker's chain.
            trustManagerFactory.init(trustStore);
            return trustManagerFactory;
        } catch (final IOException | KeyStoreException e) {
            throw new SSLException(
                    "Not able to find or open jks truststore file \"" +
                            remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() +
                            "\"", e);
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            throw new SSLException(
                    "Not able to read certificate from jks truststore \"" +
                            remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() + "\"", e);
        }
    }

    /**
     * Same steps as the JKS loader but with a PKCS12 store; instead of rethrowing, each caught
     * exception prints its stack trace and yields null, which createTrustManagerFactory passes on
     * to its caller.
     */
    private @NotNull TrustManagerFactory createPkcs12TrustManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {
        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() != null;
        try {
            final TrustManagerFactory trustManagerFactory
                    = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final char[] password;
            String trustStorePassword = remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword();
            if (trustStorePassword == null) {
                password = null;
            } else {
                password = trustStorePassword.toCharArray();
            }
            assert remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() != null;
            String path = Objects.requireNonNull(cleanPath(remoteBrokerEntity.getTlsEntity().getTrustStore().getPath()));
            final KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(new FileInputStream(path), password);
            trustManagerFactory.init(trustStore);
            return trustManagerFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * A keystore involves two passwords: the keystore password opens the file in load, and the
     * private-key password unlocks the key entries in keyManagerFactory.init.
     */
    @SneakyThrows
    private @NotNull KeyManagerFactory createJksKeyManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {
        try {
            assert remoteBrokerEntity.getTlsEntity() != null;
            assert remoteBrokerEntity.getTlsEntity().getKeyStore() != null;
            assert remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() != null;

            final KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String path = cleanPath(remoteBrokerEntity.getTlsEntity().getKeyStore().getPath());
            String privateKeyPassword = remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword();
            char[] privateKeypass;

            if (privateKeyPassword == null) {
                privateKeypass = null;
            } else {
                privateKeypass = privateKeyPassword.toCharArray();
            }

            final KeyStore keyStore = KeyStore.getInstance("JKS");

            // When no keystore password is configured the store is loaded with null, as for the
            // truststore.
            if (remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword() != null) {
                keyStore.load(new FileInputStream(path),
                        remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword().toCharArray());
            } else {
                keyStore.load(new FileInputStream(path), null);
            }

            // init throws UnrecoverableKeyException when privateKeypass does not unlock a key
            // entry, which the last catch reports as a private-key-password problem.
            keyManagerFactory.init(keyStore, privateKeypass);
            return keyManagerFactory;
        } catch (final IOException | KeyStoreException e) {
            throw new SSLException(
                    "Not able to open or read jks keystore \"" +
                            remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() +
                            "\", please check your configuration", e);
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            throw new SSLException(
                    "Not able to read certificate from jks keystore \"" +
                            remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() +
                            "\", please check your configuration", e);
        } catch (final UnrecoverableKeyException e) {
            throw new SSLException(
                    "Not able to recover key from jks keystore, please check your private-key-password", e);
        }
    }

    /**
     * Follows the JKS keystore loader with a PKCS12 store, but any failure, including a wrong
     * private-key password, is printed and turned into null rather than an SSLException.
     */
    private @NotNull KeyManagerFactory createPkcs12KeyManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {
        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() != null;
        try {
            final KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String path = cleanPath(remoteBrokerEntity.getTlsEntity().getKeyStore().getPath());
            String privateKeyPassword = remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword();
            char[] privateKeypass;

            if (privateKeyPassword == null) {
                privateKeypass = null;
            } else {
                privateKeypass = privateKeyPassword.toCharArray();
            }

            final KeyStore keyStore = KeyStore.getInstance("PKCS12");

            if (remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword() != null) {
                keyStore.load(new FileInputStream(path),
                        remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword().toCharArray());
            } else {
                keyStore.load(new FileInputStream(path), null);
            }

            keyManagerFactory.init(keyStore, privateKeypass);
            return keyManagerFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | CertificateException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Trims leading and trailing whitespace, then removes every newline left inside, for example "
     * /certs/\nclient.p12 " becomes "/certs/client.p12".
     */
    private static @NotNull String cleanPath(final @NotNull String path) {
        return path.trim().replaceAll("\\n", "");
    }

    /**
     * Returns the configured cipher suites only when the entity exists and its list is non-empty,
     * so an absent entity and an empty list both give null. A missing TLS section throws
     * NullPointerException with an empty message instead.
     */
    public @Nullable Collection<String> getCipherSuites(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        Objects.requireNonNull(remoteBrokerEntity.getTlsEntity(), "");

        if (remoteBrokerEntity.getTlsEntity().getCipherSuitesEntity() != null &&
                !remoteBrokerEntity.getTlsEntity().getCipherSuitesEntity().getCipherSuites().isEmpty()) {

            return remoteBrokerEntity.getTlsEntity().getCipherSuitesEntity().getCipherSuites();
        }
        return null;
    }

    /**
     * Same rule as getCipherSuites for the protocol list: null unless at least one protocol is
     * configured.
     */
    public @Nullable Collection<String> getProtocols(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        Objects.requireNonNull(remoteBrokerEntity.getTlsEntity(), "");

        if (remoteBrokerEntity.getTlsEntity().getProtocolsEntity() != null &&
                !remoteBrokerEntity.getTlsEntity().getProtocolsEntity().getProtocols().isEmpty()) {

            return remoteBrokerEntity.getTlsEntity().getProtocolsEntity().getProtocols();
        }
        return null;
    }
}

package com.hivemq.extensions.bridge.configuration.entity.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Locale;

/**
 * The store type follows the file extension: .jks, or .p12/.pfx; anything else is WRONG.
 */
public enum KeystoreType {
    JKS,
    P12,
    WRONG;

    static @NotNull KeystoreType ofPath(final @Nullable String path) {
        // A null path counts as empty and gives WRONG. Locale.ROOT keeps lowercasing independent
        // of the default locale, so "KEY.JKS" is JKS everywhere.
        final String lowerCasePath = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        if (lowerCasePath.endsWith(".jks")) {
            return JKS;
        } else if (lowerCasePath.endsWith(".p12") || lowerCasePath.endsWith(".pfx")) {
            return P12;
        }
        return WRONG;
    }
}

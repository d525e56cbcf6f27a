/*
 * Packs PEM key and certificate strings into one Base64 string, putting "$access$" between each
 * key and its certificate and "$access-segs$" before a second pair. CertificateServiceImpl splits
 * its backup content on these same markers.
 */
package org.jalrenor.access.server.service.certificate;

import jakarta.annotation.Nonnull;

import java.util.Base64;

public interface AccessCertificateUtil {
    @Nonnull
    static String concatKeyAndCert(@Nonnull String privateKey, @Nonnull String rootCrt) {
        String content = privateKey + "$access$" + rootCrt;
        // String.getBytes() here uses the platform default charset.
        return Base64.getEncoder().encodeToString(content.getBytes());
    }

    @Nonnull
    static String concatSegments(@Nonnull String privateKey, @Nonnull String rootCrt,
                                 @Nonnull String privateCAKey, @Nonnull String caCrt) {
        String content = privateKey
                + "$access$" + rootCrt
                + "$access-segs$" + privateCAKey
                + "$access$" + caCrt;
        return Base64.getEncoder().encodeToString(content.getBytes());
    }
}

package org.jalrenor.access.util;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * SHA-256 of the key's encoded form, in hex; null for a null key.
     */
    public static String calcFingerprint(Key key) {
        return key == null ? null : DigestUtils.sha256Hex(key.getEncoded());
    }

    /**
     * SHA-256 of the certificate's encoded (DER) form.
     */
    public static byte[] calcSha256ThumbprintBytes(Certificate certificate) {
        try {
            return DigestUtils.sha256(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Could not encode certificate", e);
        }
    }
}

package org.jalrenor.access.server.service;

import java.io.File;
import java.util.Base64;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

class AccessCertificateUtil {

    /**
     * Concat unencrypted PEM Private Key and Certificate values into one Base64 encoded string.
     */
    static String concatKeyAndCert(String privateKey, String rootCrt) {
        // The "$access$" literal marks the boundary between key and certificate inside the single
        // encoded value.
        String keyAndCrt = privateKey + "$access$" + rootCrt;
        // getBytes() uses the platform default charset.
        return Base64.getEncoder().encodeToString(keyAndCrt.getBytes());
    }

    /**
     * Check whether both the PEM Private Key and Certificate files exist, or not.
     *
     * @param privateKeyFile File with the unencrypted PEM Private Key.
     * @param rootCertFile   File with the PEM Root Certificate.
     */
    static boolean keyAndCertFilesExist(@Nullable File privateKeyFile, @Nullable File rootCertFile) {
        // True only when both files are non-null and exist, and false when neither does. A null
        // file counts as missing. Exactly one present is a configuration error and throws, naming
        // the file that exists.
        if (privateKeyFile != null && privateKeyFile.exists()) {
            if (rootCertFile != null && rootCertFile.exists()) {
                return true;
            }
            throw new IllegalStateException("Both private key and root certificate files must be given or not together (only the private key exists: " +
                    privateKeyFile.getAbsolutePath() + ").");
        } else if (rootCertFile != null && rootCertFile.exists()) {
            throw new IllegalStateException("Both private key and root certificate files must be given or not together (only the root certificate exists: " +
                    rootCertFile.getAbsolutePath() + ").");
        }
        return false;
    }

    /**
     * Check whether both the PEM Private Key and Certificate values exist, or not.
     *
     * @param privateKey  The unencrypted PEM Private Key.
     * @param certificate The PEM Certificate.
     */
    static boolean keyAndCertNotNullOrEmpty(String privateKey, String certificate) {
        // Same rule as for files. A blank value (null, empty or whitespace) counts as absent, and
        // exactly one present throws.
        if (StringUtils.isNotBlank(privateKey)) {
            if (StringUtils.isNotBlank(certificate)) {
                return true;
            }
            throw new IllegalStateException("Both private key and root certificate files must be given or not together (only the private key exists in the DB configs table)");
        } else if (StringUtils.isNotBlank(certificate)) {
            throw new IllegalStateException("Both private key and root certificate files must be given or not together (only the root certificate exists in the DB configs table)");
        }
        return false;
    }
}

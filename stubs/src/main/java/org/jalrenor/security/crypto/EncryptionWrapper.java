/* Stand-in for the maker's security library: encrypts and decrypts strings with one key. */
package org.jalrenor.security.crypto;

import org.jalrenor.security.crypto.result.DecryptionStringResult;

public interface EncryptionWrapper {

    /**
     * Returns values already encrypted by this kind of wrapper unchanged, encrypts anything else.
     */
    String encryptIfNeeded(String value);

    String forceEncrypt(String value);

    /**
     * Decrypts values in this wrapper's format; other values come back unchanged as NOT_ENCRYPTED.
     */
    DecryptionStringResult decryptIfNeeded(String value);

    /**
     * Identifies the key without revealing it (16 hex characters of its SHA-256).
     */
    String getFingerprint();
}

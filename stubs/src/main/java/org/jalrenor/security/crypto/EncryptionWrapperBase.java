/* Stand-in for the maker's security library: shared "if needed" logic of the encryption wrappers. */
package org.jalrenor.security.crypto;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class EncryptionWrapperBase implements EncryptionWrapper {

    private static final Logger log = LoggerFactory.getLogger(EncryptionWrapperBase.class);

    private final EncodingType encodingType;

    EncryptionWrapperBase(EncodingType encodingType) {
        this.encodingType = encodingType;
    }

    protected abstract String decrypt(String encrypted) throws Exception;

    @Override
    public String encryptIfNeeded(String value) {
        if (value == null || encodingType.isEncodedByMe(value)) {
            return value;
        }
        return forceEncrypt(value);
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String value) {
        if (!encodingType.isEncodedByMe(value)) {
            return new DecryptionStringResult(DecryptionStatus.NOT_ENCRYPTED, value);
        }
        try {
            return new DecryptionStringResult(DecryptionStatus.SUCCESS, decrypt(value));
        } catch (Exception e) {
            log.warn("Could not decrypt a {} value with key {}: {}", encodingType, getFingerprint(), e.getMessage());
            return new DecryptionStringResult(DecryptionStatus.DECRYPTION_FAILED, value);
        }
    }

    static String fingerprint(byte[] keyMaterial) {
        MessageDigest digest = JFrogBase58.getSha256MessageDigest();
        return Hex.encodeHexString(digest.digest(keyMaterial)).substring(0, 16);
    }
}

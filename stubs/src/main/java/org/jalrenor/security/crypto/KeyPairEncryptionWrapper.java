/* Stand-in for the maker's security library: per-user wrapper, RSA-OAEP with the user's key pair. */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;

import javax.crypto.Cipher;

class KeyPairEncryptionWrapper extends EncryptionWrapperBase {

    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private final KeyPair keyPair;
    private final String fingerprint;

    KeyPairEncryptionWrapper(KeyPair keyPair) {
        super(EncodingType.ARTIFACTORY_PASSWORD);
        this.keyPair = keyPair;
        this.fingerprint = fingerprint(keyPair.getPublic().getEncoded());
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public String forceEncrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return EncodingType.PASSWORD_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt with the user key pair", e);
        }
    }

    @Override
    protected String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] data = Base64.getUrlDecoder().decode(encrypted.substring(EncodingType.PASSWORD_PREFIX.length()));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}

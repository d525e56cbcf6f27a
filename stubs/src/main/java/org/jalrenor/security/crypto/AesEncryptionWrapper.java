/* Stand-in for the maker's security library: master-key wrapper, AES-GCM with a random IV per value. */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Hex;

public class AesEncryptionWrapper extends EncryptionWrapperBase {

    private final SecretKey key;
    private final String fingerprint;

    AesEncryptionWrapper(SecretKey key) {
        super(EncodingType.MASTER_LEVEL);
        this.key = key;
        this.fingerprint = fingerprint(key.getEncoded());
    }

    /**
     * The key as hexadecimal text, the form in which master keys are stored.
     */
    public String getKeyHex() {
        return Hex.encodeHexString(key.getEncoded());
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public String forceEncrypt(String value) {
        AesEncryptData data = JFrogCryptoHelper.encryptAes(value.getBytes(StandardCharsets.UTF_8), key);
        byte[] iv = data.getInitVector().getIV();
        byte[] encrypted = data.getEncryptedData();
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return EncodingType.MASTER_PREFIX + fingerprint + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(combined);
    }

    @Override
    protected String decrypt(String encrypted) {
        String[] parts = encrypted.split("\\.");
        if (!fingerprint.equals(parts[1])) {
            throw new IllegalArgumentException("value was encrypted with another key (" + parts[1] + ")");
        }
        byte[] combined = Base64.getUrlDecoder().decode(parts[2]);
        int ivLength = JFrogCryptoHelper.GCM_IV_LENGTH;
        byte[] iv = Arrays.copyOfRange(combined, 0, ivLength);
        byte[] data = Arrays.copyOfRange(combined, ivLength, combined.length);
        byte[] plain = JFrogCryptoHelper.decryptAes(new AesEncryptData(new IvParameterSpec(iv), data), key);
        return new String(plain, StandardCharsets.UTF_8);
    }
}

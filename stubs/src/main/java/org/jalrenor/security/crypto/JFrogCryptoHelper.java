/* Stand-in for the maker's security library: key generation, AES-GCM and API key creation over the JDK crypto providers. */
package org.jalrenor.security.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public final class JFrogCryptoHelper {

    static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;
    private static final SecureRandom RANDOM = new SecureRandom();

    private JFrogCryptoHelper() {
    }

    public static KeyPair generateKeyPair() {
        return generateKeyPair(DEFAULT_RSA_KEY_SIZE);
    }

    public static KeyPair generateKeyPair(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, RANDOM);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA is not available", e);
        }
    }

    /**
     * A new random API key, in the {@link EncodingType#ARTIFACTORY_API_KEY} format.
     */
    public static String generateUniqueApiKeyToken() {
        byte[] random = new byte[51];
        RANDOM.nextBytes(random);
        String body = JFrogBase58.encode(random);
        body = body.length() > EncodingType.API_KEY_BODY_LENGTH
                ? body.substring(0, EncodingType.API_KEY_BODY_LENGTH)
                : StringUtils.leftPad(body, EncodingType.API_KEY_BODY_LENGTH, JFrogBase58.ALPHABET.charAt(0));
        return EncodingType.API_KEY_PREFIX + body;
    }

    /**
     * @param key 16, 24 or 32 bytes
     */
    public static SecretKey getAesSecret(byte[] key) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("An AES key must be 16, 24 or 32 bytes long");
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * AES-GCM with a new random 12-byte IV.
     */
    public static AesEncryptData encryptAes(byte[] data, SecretKey key) {
        byte[] iv = new byte[GCM_IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            return new AesEncryptData(new IvParameterSpec(iv), cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * @throws IllegalStateException when the data was not encrypted with this key and IV or was altered
     */
    public static byte[] decryptAes(AesEncryptData data, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, data.getInitVector().getIV()));
            return cipher.doFinal(data.getEncryptedData());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decryption failed", e);
        }
    }
}

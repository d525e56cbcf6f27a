/* Stand-in for the maker's security library: a user's RSA key pair as stored text (Base64 DER: PKCS#8 private, X.509 public). */
package org.jalrenor.security.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

public class EncodedKeyPair {

    public final String encodedPrivateKey;
    public final String encodedPublicKey;

    public EncodedKeyPair(String encodedPrivateKey, String encodedPublicKey) {
        this.encodedPrivateKey = encodedPrivateKey;
        this.encodedPublicKey = encodedPublicKey;
    }

    /**
     * @param privateKeyWrapper when not null, the private key is stored encrypted with it
     */
    public EncodedKeyPair(DecodedKeyPair decoded, EncryptionWrapper privateKeyWrapper) {
        String privateKey = Base64.getEncoder().encodeToString(decoded.getKeyPair().getPrivate().getEncoded());
        this.encodedPrivateKey = privateKeyWrapper == null ? privateKey : privateKeyWrapper.encryptIfNeeded(privateKey);
        this.encodedPublicKey = Base64.getEncoder().encodeToString(decoded.getKeyPair().getPublic().getEncoded());
    }

    public String getEncodedPrivateKey() {
        return encodedPrivateKey;
    }

    public String getEncodedPublicKey() {
        return encodedPublicKey;
    }

    /**
     * Reads the keys; PEM armor is accepted. An encrypted private key needs the wrapper it was
     * encrypted with.
     *
     * @param statusHolder receives the outcome of decrypting the private key
     * @throws IllegalStateException when a key cannot be read
     */
    public DecodedKeyPair decode(EncryptionWrapper privateKeyWrapper, DecryptionStatusHolder statusHolder) {
        String privateKeyText = encodedPrivateKey;
        if (EncodingType.MASTER_LEVEL.isEncodedByMe(privateKeyText)) {
            if (privateKeyWrapper == null) {
                statusHolder.update(DecryptionStatus.DECRYPTION_FAILED);
                throw new IllegalStateException("The private key is encrypted and no key was given to decrypt it");
            }
            DecryptionStringResult result = privateKeyWrapper.decryptIfNeeded(privateKeyText);
            statusHolder.update(result.getStatus());
            if (result.getStatus() != DecryptionStatus.SUCCESS) {
                throw new IllegalStateException("Could not decrypt the private key");
            }
            privateKeyText = result.getDecryptedData();
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(der(privateKeyText)));
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(der(encodedPublicKey)));
            return new DecodedKeyPair(new KeyPair(publicKey, privateKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not read the key pair", e);
        }
    }

    /**
     * The pair in the stored format when these keys are in another one (PEM armor, or a private key
     * encrypted with the given master wrapper); null when they are already stored as they should be.
     */
    public EncodedKeyPair toSaveEncodedKeyPair(EncryptionWrapper masterWrapper) {
        boolean armored = isArmored(encodedPrivateKey) || isArmored(encodedPublicKey);
        if (!armored && !EncodingType.MASTER_LEVEL.isEncodedByMe(encodedPrivateKey)) {
            return null;
        }
        return new EncodedKeyPair(decode(masterWrapper, new DecryptionStatusHolder()), null);
    }

    private static boolean isArmored(String key) {
        return key != null && key.contains("-----BEGIN");
    }

    private static byte[] der(String text) {
        String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }
}

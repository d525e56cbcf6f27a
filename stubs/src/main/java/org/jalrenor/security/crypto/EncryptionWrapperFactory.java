/* Stand-in for the maker's security library: creates the master-key and user key-pair wrappers. */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public final class EncryptionWrapperFactory {

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionWrapperFactory() {
    }

    /**
     * A wrapper for a new random 256-bit master key; {@link AesEncryptionWrapper#getKeyHex()} gives
     * the key text to store.
     */
    public static AesEncryptionWrapper createAesKeyFile() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return new AesEncryptionWrapper(JFrogCryptoHelper.getAesSecret(key));
    }

    /**
     * @param keyHex a 128, 192 or 256-bit key as hexadecimal text
     */
    public static AesEncryptionWrapper aesKeyWrapperFromString(String keyHex) {
        if (keyHex == null) {
            throw new IllegalArgumentException("Master key is missing");
        }
        try {
            return new AesEncryptionWrapper(JFrogCryptoHelper.getAesSecret(Hex.decodeHex(keyHex.trim())));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Master key is not hexadecimal text", e);
        }
    }

    public static EncryptionWrapper createKeyWrapper(DecodedKeyPair keyPair) {
        return new KeyPairEncryptionWrapper(keyPair.getKeyPair());
    }

    /**
     * Signs a probe with the private key and verifies it with the public key.
     *
     * @throws IllegalArgumentException when the keys do not belong together
     */
    public static void ensureMatchingPrivatePublicKeys(KeyPair keyPair) {
        String algorithm = switch (keyPair.getPrivate().getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            case "Ed25519", "EdDSA" -> "Ed25519";
            default -> throw new IllegalArgumentException("Unsupported key algorithm " + keyPair.getPrivate().getAlgorithm());
        };
        byte[] probe = ("key-pair-check-" + RANDOM.nextLong()).getBytes(StandardCharsets.UTF_8);
        try {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(keyPair.getPrivate());
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(keyPair.getPublic());
            verifier.update(probe);
            if (!verifier.verify(signature)) {
                throw new IllegalArgumentException("The private key does not match the public key");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The private key does not match the public key", e);
        }
    }
}

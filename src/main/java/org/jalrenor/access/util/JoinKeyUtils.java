package org.jalrenor.access.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jalrenor.access.token.JoinKeyHashPair;

/**
 * A join key is a hex string; its bytes sign the join tokens, and its hash names it (the "kid").
 */
public final class JoinKeyUtils {

    private JoinKeyUtils() {
    }

    /**
     * @throws IllegalArgumentException if the join key is not hex encoded
     */
    public static byte[] getSigningKey(String joinKey) {
        try {
            return Hex.decodeHex(joinKey);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Join key must be hex encoded", e);
        }
    }

    public static String getKeyId(String joinKey) {
        return JoinKeyHashPair.getHash(joinKey);
    }
}

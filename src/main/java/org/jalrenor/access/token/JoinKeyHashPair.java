package org.jalrenor.access.token;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Names a join key in logs by its hash, never by its value.
 */
public final class JoinKeyHashPair {

    private JoinKeyHashPair() {
    }

    /**
     * SHA-256 of the join key, in hex.
     */
    public static String getHash(String joinKey) {
        return Hashing.sha256().hashString(joinKey, StandardCharsets.UTF_8).toString();
    }
}

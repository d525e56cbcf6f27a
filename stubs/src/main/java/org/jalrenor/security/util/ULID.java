/* Stand-in for the maker's security library: ULIDs (48-bit millisecond time + 80 random bits, Crockford base32). */
package org.jalrenor.security.util;

import java.security.SecureRandom;

public final class ULID {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ULID() {
    }

    /**
     * A new 26-character ULID in upper case; ULIDs made in later milliseconds sort after earlier ones.
     */
    public static String random() {
        long time = System.currentTimeMillis();
        byte[] randomness = new byte[10];
        RANDOM.nextBytes(randomness);
        char[] out = new char[26];
        for (int i = 9; i >= 0; i--) {
            out[i] = ALPHABET[(int) (time & 31)];
            time >>>= 5;
        }
        long high = 0;
        for (int i = 0; i < 5; i++) {
            high = (high << 8) | (randomness[i] & 0xff);
        }
        long low = 0;
        for (int i = 5; i < 10; i++) {
            low = (low << 8) | (randomness[i] & 0xff);
        }
        for (int i = 17; i >= 10; i--) {
            out[i] = ALPHABET[(int) (high & 31)];
            high >>>= 5;
        }
        for (int i = 25; i >= 18; i--) {
            out[i] = ALPHABET[(int) (low & 31)];
            low >>>= 5;
        }
        return new String(out);
    }
}

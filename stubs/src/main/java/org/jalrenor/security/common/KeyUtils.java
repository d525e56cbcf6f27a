/* Stand-in for the maker's security library: checks on key text. */
package org.jalrenor.security.common;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public final class KeyUtils {

    private KeyUtils() {
    }

    /**
     * @throws DecoderException when the key is empty or not an even-length hexadecimal string
     */
    public static void validateHexEncoding(String key) throws DecoderException {
        if (key == null || key.isBlank()) {
            throw new DecoderException("Key is empty");
        }
        Hex.decodeHex(key.trim());
    }
}

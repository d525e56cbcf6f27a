package org.jalrenor.access.user;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public final class HashEncoderUtils {
    private static final BCryptPasswordEncoder BCRYPT = new BCryptPasswordEncoder();

    private HashEncoderUtils() {
    }

    /**
     * The BCrypt hash of the value, with a random salt.
     */
    public static String bcrypt(String value) {
        return BCRYPT.encode(value);
    }
}

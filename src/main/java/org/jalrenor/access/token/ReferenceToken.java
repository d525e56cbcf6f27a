package org.jalrenor.access.token;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

/**
 * An opaque token that stands for a stored access token. Its value is the unpadded Base64URL of
 * "reftkn:01:&lt;expiry seconds&gt;:&lt;64 hex random characters&gt;"; only its SHA-256 hash is stored.
 * An expiry of 0 means the token does not expire.
 */
public final class ReferenceToken {

    private static final Pattern CONTENT = Pattern.compile("^reftkn:01:(\\d{1,19}):([0-9a-f]{64})$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;
    private final long expirySec;

    private ReferenceToken(String value, long expirySec) {
        this.value = value;
        this.expirySec = expirySec;
    }

    /**
     * @param expirationTimeMillis expiry of the token in milliseconds since the epoch, 0 for none
     */
    public static ReferenceToken createReferenceToken(long expirationTimeMillis) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        long expirySec = TimeUnit.MILLISECONDS.toSeconds(expirationTimeMillis);
        String content = "reftkn:01:" + expirySec + ":" + Hex.encodeHexString(secret);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(content.getBytes(StandardCharsets.US_ASCII));
        return new ReferenceToken(value, expirySec);
    }

    /**
     * @throws IllegalArgumentException if the value is not a reference token
     */
    public static ReferenceToken fromString(String value) {
        Matcher matcher = value == null ? null : CONTENT.matcher(decode(value));
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Invalid reference token");
        }
        return new ReferenceToken(value, Long.parseLong(matcher.group(1)));
    }

    static boolean isReferenceToken(String value) {
        return CONTENT.matcher(decode(value)).matches();
    }

    private static String decode(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.US_ASCII);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public long getExpirySec() {
        return expirySec;
    }

    /**
     * The stored form: SHA-256 of the value, in hex.
     */
    public String getHashed() {
        return Hashing.sha256().hashString(value, StandardCharsets.US_ASCII).toString();
    }

    @Override
    public String toString() {
        return value;
    }
}

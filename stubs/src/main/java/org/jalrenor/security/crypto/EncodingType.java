/* Stand-in for the maker's security library: the text formats of encrypted values and keys, told apart by their signature. */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public enum EncodingType {
    /**
     * A value encrypted with the master key (AES-GCM): "AESGCM.&lt;key fingerprint&gt;.&lt;base64url iv+ciphertext&gt;".
     */
    MASTER_LEVEL(Pattern.compile("AESGCM\\.[0-9a-f]{16}\\.[A-Za-z0-9_-]+")),
    /**
     * A password encrypted with the user's RSA public key: "APWRSA.&lt;base64url ciphertext&gt;".
     */
    ARTIFACTORY_PASSWORD(Pattern.compile("APWRSA\\.[A-Za-z0-9_-]+")),
    /**
     * An API key: "AKY" and 70 Base58 characters.
     */
    ARTIFACTORY_API_KEY(Pattern.compile("AKY[" + JFrogBase58.ALPHABET + "]{70}"));

    static final String MASTER_PREFIX = "AESGCM.";
    static final String PASSWORD_PREFIX = "APWRSA.";
    static final String API_KEY_PREFIX = "AKY";
    static final int API_KEY_BODY_LENGTH = 70;

    private final Pattern format;

    EncodingType(Pattern format) {
        this.format = format;
    }

    public boolean isEncodedByMe(String value) {
        return value != null && format.matcher(value).matches();
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

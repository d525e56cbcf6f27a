/* Stand-in for the maker's common library: checks user-provided values; failures throw IllegalArgumentException. */
package org.jalrenor.common.validator;

import java.util.Locale;
import java.util.regex.Pattern;

public final class UserValidator {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] SCRIPT_MARKERS = {"<", ">", "javascript:", "vbscript:", "data:text/html"};

    private UserValidator() {
    }

    /**
     * Rejects values that could carry markup or script into HTML; null passes.
     */
    public static void validateXSS(String value, String fieldName) {
        if (value == null) {
            return;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String marker : SCRIPT_MARKERS) {
            if (lower.contains(marker)) {
                throw new IllegalArgumentException(fieldName + " contains illegal content");
            }
        }
    }

    public static void validateEmail(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new IllegalArgumentException("Invalid email address: " + email);
        }
    }
}

package org.jalrenor.access.common;

/**
 * The rules of a password policy; the key names the rule in the "password-policy" configuration map.
 */
public enum PasswordPolicyType {
    LENGTH("length"),
    UPPERCASE("uppercase"),
    LOWERCASE("lowercase"),
    DIGIT("digit"),
    SPECIAL_CHAR("special-char"),
    NOT_MATCH_OLD("not-match-old"),
    CANNOT_MATCH_USERNAME("cannot-match-username");

    private final String key;

    PasswordPolicyType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

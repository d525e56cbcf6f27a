package org.jalrenor.access.token;

/**
 * A flag set in a token's extension JSON as {"&lt;name&gt;": true}.
 */
public enum TokenFlag {
    REVOCABLE("revocable");

    private final String name;

    TokenFlag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

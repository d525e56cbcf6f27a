package org.jalrenor.access.server.service.token;

/**
 * The columns a token search can be ordered by, with their column names.
 */
public enum ColumnOrder {
    TOKEN_ID("token_id"),
    ISSUER("owner"),
    SUBJECT("subject"),
    EXPIRY("expiry"),
    ISSUED_AT("created");

    private final String value;

    ColumnOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

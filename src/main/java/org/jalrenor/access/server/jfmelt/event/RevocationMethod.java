package org.jalrenor.access.server.jfmelt.event;

/**
 * Indicates how a token was identified during revocation.
 */
public enum RevocationMethod {
    /**
     * These lowercase strings, not the constant names, are what goes into the event payload.
     */
    BY_ID("by_id"),
    BY_VALUE("by_value");

    private final String value;

    RevocationMethod(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}

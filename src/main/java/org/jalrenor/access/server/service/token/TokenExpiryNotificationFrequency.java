package org.jalrenor.access.server.service.token;

import java.util.Arrays;

/**
 * How often the owner of an expiring token is told: once, or every day of the notice period.
 */
public enum TokenExpiryNotificationFrequency {
    ONCE("once"),
    DAILY("daily");

    private final String frequency;

    TokenExpiryNotificationFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequency() {
        return frequency;
    }

    /**
     * Case is ignored.
     *
     * @throws IllegalArgumentException for an unknown frequency
     */
    public static TokenExpiryNotificationFrequency fromString(String frequency) {
        return Arrays.stream(values())
                .filter(value -> value.frequency.equalsIgnoreCase(frequency))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown token expiry notification frequency: " + frequency));
    }
}

/* Stand-in for the maker's security library: whether the process runs in FIPS mode. */
package org.jalrenor.security.util;

public final class FipsMode {

    /**
     * System property that switches FIPS mode on ("true").
     */
    public static final String FIPS_MODE_PROPERTY = "fips.mode.enabled";

    private FipsMode() {
    }

    public static boolean isFipsModeEnabled() {
        return Boolean.getBoolean(FIPS_MODE_PROPERTY);
    }
}

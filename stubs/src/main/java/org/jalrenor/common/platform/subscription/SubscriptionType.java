/* Stand-in for the maker's common library: platform subscription tiers, declared from lowest to highest. */
package org.jalrenor.common.platform.subscription;

import java.util.Locale;

public enum SubscriptionType {
    NONE,
    PRO,
    ENTERPRISE_TEAM,
    ENTERPRISE_XRAY_TEAM,
    ENTERPRISE_PLUS;

    /**
     * Accepts the constant name in any case, with '-' or '_' between words.
     *
     * @throws IllegalArgumentException for an unknown key
     */
    public static SubscriptionType fromKey(String key) {
        return valueOf(key.trim().replace('-', '_').toUpperCase(Locale.ROOT));
    }
}

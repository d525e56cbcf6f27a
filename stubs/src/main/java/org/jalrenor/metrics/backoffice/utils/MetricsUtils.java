// Stand-in for the platform's metrics library: hides a value (e.g. a user-chosen name) in a
// back-office label as its SHA-256 hex digest.
package org.jalrenor.metrics.backoffice.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class MetricsUtils {
    private MetricsUtils() {
    }

    public static String anonymize(String value) {
        return value == null ? null : DigestUtils.sha256Hex(value);
    }
}

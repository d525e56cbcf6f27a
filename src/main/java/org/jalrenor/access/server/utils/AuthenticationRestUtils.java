package org.jalrenor.access.server.utils;

import jakarta.servlet.http.HttpServletRequest;

import org.jalrenor.common.ClockUtils;

/**
 * Helpers for logins made through REST requests.
 */
public final class AuthenticationRestUtils {

    private AuthenticationRestUtils() {
    }

    /**
     * The time (epoch millis) recorded for a login made by the request: the time it is handled.
     */
    public static long getLoginTimestamp(HttpServletRequest request) {
        return ClockUtils.epochMillis();
    }
}

/*
 * Holds a shared timestamp pattern ending in a literal Z, and decides from Logback context
 * properties whether console logs should be JSON.
 */
package org.jalrenor.access.server.logging.utils;

import ch.qos.logback.core.Context;

public final class LoggingUtils {

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private LoggingUtils() {
        // Private Constructor - class can't be instantiated
    }

    /**
     * Either property matching, ignoring case, is enough; a missing property is null, which
     * equalsIgnoreCase treats as unequal.
     */
    public static boolean isJsonLoggingEnabled(Context context) {
        return "true".equalsIgnoreCase(context.getProperty("shared.logging.enableJsonConsoleLogAppenders"))
                || "json".equalsIgnoreCase(context.getProperty("shared.logging.consoleLog.format"));
    }

}

/* Stand-in for the maker's common library: logs to standard error before the logging system is set up. */
package org.jalrenor.common.logging;

import java.time.OffsetDateTime;

public final class BootstrapLogger {

    private BootstrapLogger() {
    }

    public static void info(String message) {
        System.err.println(OffsetDateTime.now() + " [BOOTSTRAP] [INFO] " + message);
    }

    public static void warn(String message) {
        System.err.println(OffsetDateTime.now() + " [BOOTSTRAP] [WARN] " + message);
    }

    public static void error(String message) {
        System.err.println(OffsetDateTime.now() + " [BOOTSTRAP] [ERROR] " + message);
    }
}

package org.jalrenor.access.common;

import java.util.List;

public final class EnvironmentsConstants {
    public static final String DEV = "DEV";
    public static final String PROD = "PROD";
    /**
     * The predefined environments that exist in every project.
     */
    public static final List<String> GLOBAL_ENVIRONMENTS = List.of(DEV, PROD);

    private EnvironmentsConstants() {
    }
}

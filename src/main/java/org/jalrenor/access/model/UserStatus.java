package org.jalrenor.access.model;

import java.util.Arrays;
import java.util.Locale;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * Status of a user; stored under its name.
 */
@GenerateDiffFunction
public enum UserStatus {
    ENABLED,
    DISABLED,
    LOCKED,
    INVITED;

    public String getName() {
        return name();
    }

    /**
     * The status of the given name (in any case), or the default for a null or unknown name.
     */
    public static UserStatus valueOfOrDefault(String name, UserStatus defaultStatus) {
        if (name == null) {
            return defaultStatus;
        }
        String upper = name.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(values()).filter(status -> status.name().equals(upper)).findFirst().orElse(defaultStatus);
    }
}

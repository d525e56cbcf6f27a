package org.jalrenor.access.server.utils;

import java.util.Optional;

/**
 * Checks the names of projects, environments, permissions and groups. The rules are those of the
 * common name validator, which does the work.
 */
public final class NameValidator {

    private NameValidator() {
    }

    /**
     * @return the reason the name is not valid, or empty for a valid name
     */
    public static Optional<String> validate(String name) {
        return org.jalrenor.common.validator.NameValidator.validate(name);
    }
}

/* Stand-in for the maker's common library: checks entity names (users, groups, keys). */
package org.jalrenor.common.validator;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class NameValidator {

    private static final String FORBIDDEN_CHARACTERS = "/\\:|?*\"<>";

    private NameValidator() {
    }

    /**
     * @return the reason the name is not valid, or empty for a valid name
     */
    public static Optional<String> validate(String name) {
        if (StringUtils.isBlank(name)) {
            return Optional.of("Name cannot be blank");
        }
        if (!name.equals(name.strip())) {
            return Optional.of("Name cannot start or end with a space: '" + name + "'");
        }
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c)) {
                return Optional.of("Name cannot contain control characters: '" + name + "'");
            }
            if (FORBIDDEN_CHARACTERS.indexOf(c) >= 0) {
                return Optional.of("Name cannot contain the character '" + c + "': '" + name + "'");
            }
        }
        return Optional.empty();
    }
}

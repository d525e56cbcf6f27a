package org.jalrenor.access.server.service.converter.permission;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for handling pipeline-specific permission transformations.
 */
@UtilityClass
public class PipePermissionUtils {
    public static final String DEFAULT_PROJECT_KEY = "default";

    /**
     * Converts a comma-separated string into a set of unique string values.
     *
     * @param csvStr the comma-separated string to convert
     * @return a set of unique string values, with whitespace removed
     */
    public static Set<String> csvToSet(String csvStr) {
        // Blank input gives an empty set. All whitespace is removed, not just trimmed, and
        // duplicates collapse. Empty middle items are kept: "a, b ,a" gives {a, b} and "a,,b"
        // gives {a, "", b}.
        return StringUtils.isBlank(csvStr) ? Collections.emptySet() :
                Arrays.stream(csvStr.split(","))
                        .map(StringUtils::deleteWhitespace)
                        .collect(Collectors.toSet());
    }

}

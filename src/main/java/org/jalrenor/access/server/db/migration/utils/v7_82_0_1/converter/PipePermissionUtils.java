/*
 * Static helper for splitting comma-separated pattern strings into sets; the class cannot be
 * instantiated.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class PipePermissionUtils {
    public static final String DEFAULT_PROJECT_KEY = "default";

    private PipePermissionUtils() {
    }

    /**
     * A null or blank input gives an immutable empty set; otherwise each comma piece loses all
     * whitespace and duplicates merge, so "a, b ,a" gives {"a","b"}.
     */
    public static Set<String> csvToSet(String csvStr) {
        return StringUtils.isBlank(csvStr) ?
                Collections.emptySet() :
                Arrays.stream(csvStr.split(",")).map(StringUtils::deleteWhitespace).collect(Collectors.toSet());
    }
}

/*
 * Holds the default project key and a helper that splits comma-separated pattern strings into
 * sets.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class PipePermissionUtils {

    public static final String DEFAULT_PROJECT_KEY = "default";

    private PipePermissionUtils() {
    }

    public static Set<String> csvToSet(String csvStr) {
        return StringUtils.isBlank(csvStr) ? Collections.emptySet() :
            Arrays.stream(csvStr.split(","))
                .map(StringUtils::deleteWhitespace)
                .collect(Collectors.toSet());
    }
}

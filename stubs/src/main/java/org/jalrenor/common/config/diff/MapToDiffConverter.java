/* Stand-in for the maker's common library: turns a nested map (e.g. parsed YAML) into one diff per leaf value. */
package org.jalrenor.common.config.diff;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MapToDiffConverter {

    private MapToDiffConverter() {
    }

    /**
     * Nested maps are walked; any other value (lists included) is a leaf, named by its key path and
     * carried as the new value.
     */
    public static Set<DataDiff<?>> mapToListOfChanges(Map<String, ?> map) {
        Set<DataDiff<?>> diffs = new LinkedHashSet<>();
        collect("", map, diffs);
        return diffs;
    }

    private static void collect(String prefix, Map<?, ?> map, Set<DataDiff<?>> diffs) {
        map.forEach((key, value) -> {
            String name = prefix + key;
            if (value instanceof Map<?, ?> nested) {
                collect(name + DiffUtils.SEPARATOR, nested, diffs);
            } else {
                diffs.add(new DataDiff<>(name, null, value));
            }
        });
    }
}

/*
 * Computes field-level differences between two string maps with commons-lang3 DiffBuilder, and
 * nests an existing DiffResult under a name prefix inside another builder so map diffs can join a
 * larger diff.
 */
package org.jalrenor.access.server.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class DiffUtils {

    private DiffUtils() {
    }

    /**
     * Null maps count as empty. Left keys are appended with their right value or null, then
     * right-only keys with a null left, so {a=1,b=2} against {a=1,c=3} gives b: 2→null and c:
     * null→3, while equal values add nothing.
     */
    public static DiffResult diffMapConfig(Map<String, String> lhs, Map<String, String> rhs) {
        Map<String, String> localRhs = (rhs != null) ? rhs : new HashMap<>();
        Map<String, String> localLhs = (lhs != null) ? lhs : new HashMap<>();
        DiffBuilder db = new DiffBuilder(localLhs, localRhs, ToStringStyle.DEFAULT_STYLE);
        localLhs.forEach((key, value) -> db.append(key, value, localRhs.get(key)));
        localRhs.keySet().stream().filter(k -> !localLhs.containsKey(k)).forEach(key -> db.append(key, null, localRhs.get(key)));
        return db.build();
    }

    public static DiffBuilder appendDiffResult(final DiffBuilder diffBuilder, final String fieldName, final DiffResult diffResult) {
        validateFieldNameNotNull(fieldName);
        Validate.isTrue(diffResult != null, "Diff result cannot be null");
        for (Diff<?> diff : diffResult.getDiffs()) {
            // Each nested diff is renamed with the prefix, e.g. field props and key a give
            // props.a.
            diffBuilder.append(fieldName + "." + diff.getFieldName(), diff.getLeft(), diff.getRight());
        }
        return diffBuilder;
    }

    private static void validateFieldNameNotNull(final String fieldName) {
        Validate.isTrue(fieldName != null, "Field name cannot be null");
    }
}

/* Stand-in for the maker's common library: helpers the generated DiffFunctionsImpl registries call to diff nested values. */
package org.jalrenor.common.config.diff;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Nested diffs are named "field»nestedField". A nested object that appears or disappears gives one
 * diff "field»$$new" / "field»$$deleted" carrying the whole object; so does a collection or map
 * element, named "field»key»$$new" / "field»key»$$deleted". Elements present on both sides are
 * diffed member by member under "field»key".
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class DiffUtils {

    public static final String SEPARATOR = "\u00bb";
    public static final String NEW = "$$new";
    public static final String DELETED = "$$deleted";
    private static final Object ABSENT = new Object();

    private DiffUtils() {
    }

    /**
     * Adds every diff of the nested result to the builder, under fieldName.
     */
    public static void appendDiffResult(DiffBuilder<?> builder, String fieldName, DiffResult<?> nested) {
        for (Diff<?> diff : nested.getDiffs()) {
            builder.append(fieldName + SEPARATOR + diff.getFieldName(), diff.getLeft(), diff.getRight());
        }
    }

    public static <T> DiffResult diffInternalClass(DiffFunctions functions, Class<T> type, Object object, Object other) {
        if (object == null && other == null) {
            return builder(null, null).build();
        }
        if (object == null) {
            return builder(null, other).append(NEW, null, other).build();
        }
        if (other == null) {
            return builder(object, null).append(DELETED, object, null).build();
        }
        return functions.diffFor(type, type.cast(object), type.cast(other));
    }

    /**
     * Elements are matched by the key the function gives.
     */
    public static <T> DiffResult diffCollection(DiffFunctions functions, Class<T> type, Function<T, ?> keyFunction,
                                                Collection<?> collection, Collection<?> other) {
        Map<String, Object> before = new LinkedHashMap<>();
        Map<String, Object> after = new LinkedHashMap<>();
        if (collection != null) {
            collection.forEach(e -> before.put(String.valueOf(keyFunction.apply(type.cast(e))), e));
        }
        if (other != null) {
            other.forEach(e -> after.put(String.valueOf(keyFunction.apply(type.cast(e))), e));
        }
        return diffElements(functions, type, before, after, collection, other);
    }

    public static <T> DiffResult diffMap(DiffFunctions functions, Class<T> type, Map<?, ?> map, Map<?, ?> other) {
        Map<String, Object> before = new LinkedHashMap<>();
        Map<String, Object> after = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> before.put(String.valueOf(k), v));
        }
        if (other != null) {
            other.forEach((k, v) -> after.put(String.valueOf(k), v));
        }
        return diffElements(functions, type, before, after, map, other);
    }

    private static <T> DiffResult diffElements(DiffFunctions functions, Class<T> type, Map<String, Object> before,
                                               Map<String, Object> after, Object left, Object right) {
        DiffBuilder<Object> builder = builder(left, right);
        before.forEach((key, value) -> {
            if (!after.containsKey(key)) {
                builder.append(key + SEPARATOR + DELETED, value, null);
            } else if (!Objects.equals(value, after.get(key))) {
                appendDiffResult(builder, key, diffInternalClass(functions, type, value, after.get(key)));
            }
        });
        after.forEach((key, value) -> {
            if (!before.containsKey(key)) {
                builder.append(key + SEPARATOR + NEW, null, value);
            }
        });
        return builder.build();
    }

    private static DiffBuilder<Object> builder(Object left, Object right) {
        return DiffBuilder.builder()
                .setLeft(left == null ? ABSENT : left)
                .setRight(right == null ? ABSENT : right)
                .setStyle(ToStringStyle.DEFAULT_STYLE)
                .setTestObjectsEquals(false)
                .build();
    }
}

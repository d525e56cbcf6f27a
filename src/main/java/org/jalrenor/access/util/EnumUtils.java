package org.jalrenor.access.util;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Lookups and declaration checks for enums identified by a value other than their name.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant whose value equals the given one.
     *
     * @throws IllegalArgumentException if no constant has that value
     */
    public static <T, V> T fromValue(T[] values, V value, Function<T, V> valueGetter) {
        for (T constant : values) {
            if (Objects.equals(valueGetter.apply(constant), value)) {
                return constant;
            }
        }
        String type = values.length > 0 ? values[0].getClass().getSimpleName() : "enum";
        throw new IllegalArgumentException("No " + type + " with value '" + value + "'");
    }

    /**
     * @throws IllegalStateException if two constants share a value
     */
    public static <T> void assertDistinctValues(T[] values, Function<T, ?> valueGetter) {
        Set<Object> seen = new HashSet<>();
        for (T constant : values) {
            Object value = valueGetter.apply(constant);
            if (!seen.add(value)) {
                throw new IllegalStateException("Duplicate value '" + value + "' in " + constant.getClass().getSimpleName());
            }
        }
    }

    /**
     * @throws IllegalStateException if a constant's name differs from the name computed for it
     */
    public static <T extends Enum<T>> void assertNamingConvention(T[] values, Function<T, String> expectedName, String message) {
        for (T constant : values) {
            if (!constant.name().equals(expectedName.apply(constant))) {
                throw new IllegalStateException(constant.getClass().getSimpleName() + "." + constant.name() + ": " + message);
            }
        }
    }

    /**
     * @throws IllegalStateException if a constant breaks the named rule
     */
    public static <T> void assertRuleApplies(T[] values, String ruleName, Predicate<T> rule, String message) {
        for (T constant : values) {
            if (!rule.test(constant)) {
                throw new IllegalStateException("Rule '" + ruleName + "' broken by " + constant + ": " + message);
            }
        }
    }
}

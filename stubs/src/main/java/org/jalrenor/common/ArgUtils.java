/* Stand-in for the maker's common library: argument checks that throw IllegalArgumentException. */
package org.jalrenor.common;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ArgUtils {

    private ArgUtils() {
    }

    public static String requireNonBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static int requirePositive(int value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static long requirePositive(long value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static int requireNonNegative(int value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static long requireNonNegative(long value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T requireSatisfies(T value, Predicate<? super T> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * A null value has no length and passes.
     */
    public static String requireMaxLength(String value, int maxLength, String message) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <R> R requireType(Object value, Class<R> clazz, String message) {
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException(message);
        }
        return clazz.cast(value);
    }

    public static String requireMatches(String value, Pattern pattern, String message) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T requireExactlyOne(T[] values, Predicate<? super T> predicate, String message) {
        List<T> matching = Arrays.stream(values).filter(predicate).toList();
        if (matching.size() != 1) {
            throw new IllegalArgumentException(message);
        }
        return matching.get(0);
    }

    @SafeVarargs
    public static <T> T[] arrayOf(T... values) {
        return values;
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Equal when both are null, or both are non-null and every getter gives equal values.
     */
    public static <T> boolean isObjectEquals(T first, T second, List<Function<? super T, ?>> getters) {
        if (first == null || second == null) {
            return first == second;
        }
        return getters.stream().allMatch(getter -> Objects.equals(getter.apply(first), getter.apply(second)));
    }
}

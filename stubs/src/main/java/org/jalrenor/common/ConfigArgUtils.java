/* Stand-in for the maker's common library: checks for configuration values (unset values pass). */
package org.jalrenor.common;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class ConfigArgUtils {

    private ConfigArgUtils() {
    }

    public static Integer requirePositive(Integer value, String fieldName) {
        if (value != null && value <= 0) {
            throw new IllegalArgumentException(message(fieldName, "a positive number", value));
        }
        return value;
    }

    public static Long requirePositive(Long value, String fieldName) {
        if (value != null && value <= 0) {
            throw new IllegalArgumentException(message(fieldName, "a positive number", value));
        }
        return value;
    }

    public static Float requirePositive(Float value, String fieldName) {
        if (value != null && value <= 0) {
            throw new IllegalArgumentException(message(fieldName, "a positive number", value));
        }
        return value;
    }

    public static Integer requireNonNegative(Integer value, String fieldName) {
        if (value != null && value < 0) {
            throw new IllegalArgumentException(message(fieldName, "a non negative number", value));
        }
        return value;
    }

    public static Long requireNonNegative(Long value, String fieldName) {
        if (value != null && value < 0) {
            throw new IllegalArgumentException(message(fieldName, "a non negative number", value));
        }
        return value;
    }

    public static <T> T requireSatisfies(Predicate<T> predicate, T value, String message) {
        if (value != null && !predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Every pattern must compile as a regular expression; a null list passes.
     */
    public static List<String> requireLegalPatterns(List<String> patterns, String fieldName) {
        if (patterns != null) {
            for (String pattern : patterns) {
                try {
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException | NullPointerException e) {
                    throw new IllegalArgumentException("'" + fieldName + "' holds an illegal pattern: " + pattern, e);
                }
            }
        }
        return patterns;
    }

    @SuppressWarnings("unchecked")
    public static <T, R extends T> List<R> requireType(List<? extends T> entities, Class<R> clazz, String fieldName) {
        return (List<R>) checkType(entities, clazz, fieldName);
    }

    @SuppressWarnings("unchecked")
    public static <T, R extends T> Set<R> requireType(Set<? extends T> entities, Class<R> clazz, String fieldName) {
        return (Set<R>) checkType(entities, clazz, fieldName);
    }

    private static Collection<?> checkType(Collection<?> entities, Class<?> clazz, String fieldName) {
        if (entities != null && entities.stream().anyMatch(e -> !clazz.isInstance(e))) {
            throw new IllegalArgumentException("All " + fieldName + " entities must be of instance " + clazz.getName());
        }
        return entities;
    }

    public static int getSystemPropertyOrValue(String property, int defaultValue) {
        return systemProperty(property, Integer::valueOf, defaultValue);
    }

    public static long getSystemPropertyOrValue(String property, long defaultValue) {
        return systemProperty(property, Long::valueOf, defaultValue);
    }

    public static String getSystemPropertyOrValue(String property, String defaultValue) {
        return systemProperty(property, Function.identity(), defaultValue);
    }

    public static boolean getSystemPropertyOrValue(String property, boolean defaultValue) {
        return systemProperty(property, Boolean::valueOf, defaultValue);
    }

    private static <T> T systemProperty(String property, Function<String, T> parser, T defaultValue) {
        String value = System.getProperty(property);
        if (value == null) {
            return defaultValue;
        }
        try {
            return parser.apply(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static String message(String fieldName, String expected, Object value) {
        return "'" + fieldName + "' must be " + expected + ". Got " + value;
    }
}

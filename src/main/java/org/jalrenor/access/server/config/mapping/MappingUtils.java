package org.jalrenor.access.server.config.mapping;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.jalrenor.common.ArgUtils;

/**
 * General utils for interface mapping objects
 *
 */
public abstract class MappingUtils {

    /**
     * The private constructor, together with abstract, keeps this class from being instantiated or
     * subclassed, so it is only a holder of static helpers.
     */
    private MappingUtils() {}

    /**
     * Throws an exception in case the value is not positive
     */
    public static Long requirePositive(Long value, String fieldName) {
        // A null value means the field was not set, so it passes through unchecked and only
        // present values must be above zero.
        if (value == null) {
            return null;
        }
        return ArgUtils.requirePositive(value, getMessage(fieldName, value));
    }

    /**
     * Throws an exception in case the value is not positive
     */
    public static Integer requirePositive(Integer value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requirePositive(value, getMessage(fieldName, value));
    }


    private static String getMessage(String fieldName, Number value) {
        return "'" + fieldName + "' must be a positive number. Got " + value;
    }
    /**
     * Returns the property value if available, otherwise returns the default
     */
    public static int getSystemPropertyOrValue(String systemProp, int defaultValue) {
        return getSystemPropertyOrValue(systemProp, Integer::valueOf, defaultValue);
    }

    /**
     * Returns the property value if available, otherwise returns the default
     */
    public static long getSystemPropertyOrValue(String systemProp, long defaultValue) {
        return getSystemPropertyOrValue(systemProp, Long::valueOf, defaultValue);
    }

    /**
     * Returns the property value if available, otherwise returns the default
     */
    public static boolean getSystemPropertyOrValue(String systemProp, boolean defaultValue) {
        return getSystemPropertyOrValue(systemProp, Boolean::valueOf, defaultValue);
    }

    /**
     * Returns the property value if available, otherwise returns the default
     */
    private static <T> T getSystemPropertyOrValue(String sysProp, Function<String, T> valueOf, T defaultValue) {
        // Checking the key first means a property that is set to an unparseable value falls back
        // to the default, the same as an unset one.
        if (System.getProperties().containsKey(sysProp)) {
            try {
                return valueOf.apply(System.getProperty(sysProp));
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Throws an exception in case the value is negative
     */
    public static Integer requireNonNegative(Integer value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requireNonNegative(value, getMessage(fieldName, value));
    }

    /**
     * Throws an exception in case the value doesn't satisfy the condition
     */
    public static <T> T requireSatisfies(Predicate<T> predicate, T value, String message) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requireSatisfies(value, predicate, message);
    }

    /**
     * Throws an exception if any of source entities aren't assignable to target class.
     *
     * @param clazz class to check for
     * @throws IllegalStateException if an entity isn't assignable to class
     */
    @SuppressWarnings("unchecked")
    public static <T, R extends T> List<R> requireType(@Nonnull List<? extends T> entities, Class<R> clazz, String fieldName) {
        return requireType(entities, clazz, List.class, fieldName);
    }

    /**
     * Throws an exception if any of source entities aren't assignable to target class.
     *
     * @param clazz class to check for
     * @throws IllegalStateException if an entity isn't assignable to class
     */
    @SuppressWarnings("unchecked")
    public static <T, R extends T> Set<R> requireType(@Nonnull Set<? extends T> entities, Class<R> clazz, String fieldName) {
        return requireType(entities, clazz, Set.class, fieldName);
    }

    private static <T, R extends T, C extends Collection<? extends T>, RC extends Collection<R>> RC requireType(C entities, Class<R> clazz, Class<RC> collectionClazz, String fieldName) {
        // Every element is checked before the cast, which keeps the unchecked cast below sound,
        // and an empty collection always passes.
        if (entities.stream().anyMatch(e -> !clazz.isInstance(e))) {
            throw new IllegalStateException("All " + fieldName + " entities must be of instance " + clazz.getName());
        }
        // The same collection instance is returned and only its static type changes, so changes
        // made through either reference are seen by both.
        return collectionClazz.cast(entities);
    }
}

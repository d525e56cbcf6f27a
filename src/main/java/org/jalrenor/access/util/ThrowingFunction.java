package org.jalrenor.access.util;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}

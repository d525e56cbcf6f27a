/* Stand-in for the maker's common library: a function that may throw a checked exception. */
package org.jalrenor.common;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {

    R apply(T value) throws E;
}

/*
 * Static helper that checks and casts an object to a requested class, passing null through
 * unchanged.
 */
package org.jalrenor.access.server.service.entity;

public abstract class BuilderUtils {

    private BuilderUtils() {

    }

    public static <T, U> U castTo(T other, Class<U> implClass) {
        if (other == null) {
            return null;
        }
        // isInstance also accepts subclasses and implementations of an interface, not only the
        // exact class.
        if (implClass.isInstance(other)) {
            return implClass.cast(other);
        }
        throw new IllegalArgumentException(other.getClass().getCanonicalName() + " is not " + implClass.getCanonicalName());
    }

}

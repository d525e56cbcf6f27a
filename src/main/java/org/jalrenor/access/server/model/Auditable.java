package org.jalrenor.access.server.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as including it in any audit of State changes
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
 public @interface Auditable {
    // The flags are kept at runtime so they can be read by reflection.
    boolean includeData() default false;
    boolean customData() default false;
    // Fields are treated as sensitive unless this is explicitly set to false.
    boolean sensitive() default true; // Whether to consider this field sensitive
}

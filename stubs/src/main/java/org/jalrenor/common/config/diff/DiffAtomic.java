/* Stand-in for the maker's common library: marks a field that is diffed as one value, not member by member. */
package org.jalrenor.common.config.diff;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DiffAtomic {
}

/* Stand-in for the maker's common library: marks a model class whose diff function is generated into a DiffFunctionsImpl registry. */
package org.jalrenor.common.config.diff;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface GenerateDiffFunction {
}

// Stand-in for the platform's configuration library (org.jalrenor.config.bean.ConfigImplBase), which is not
// published. Base of the configuration POJOs: they are (de)serialized through their fields, with kebab-case keys
// (values given through their public setters, which validate them), and values left at their defaults are not
// written.
package org.jalrenor.config.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * @param <T> the configuration interface the subclass implements
 */
@JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ConfigImplBase<T> {
}

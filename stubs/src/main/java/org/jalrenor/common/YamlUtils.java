/* Stand-in for the maker's common library: YAML reading and writing over Jackson 2. */
package org.jalrenor.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

public class YamlUtils extends ObjectMapperUtils {

    private static final YamlUtils INSTANCE = new YamlUtils(defaultMapper());

    private YamlUtils(ObjectMapper mapper) {
        super(mapper);
    }

    /**
     * Ignores unknown properties and leaves null fields out.
     */
    public static YamlUtils getInstance() {
        return INSTANCE;
    }

    public static YamlUtils createInstance(ObjectMapper mapper) {
        return new YamlUtils(mapper);
    }

    private static ObjectMapper defaultMapper() {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new ParameterNamesModule());
        return mapper;
    }
}

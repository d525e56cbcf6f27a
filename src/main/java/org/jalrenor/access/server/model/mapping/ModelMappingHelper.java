package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.stereotype.Component;

/**
 * Mapping Helper to create the needed mapping utils
 *
 */
@Component
public class ModelMappingHelper {

    /**
     * Unlike the YAML mapper, this one gets the custom enum, data, service id, permission and user
     * group modules but not the config mapping module.
     */
    public JsonUtils createJsonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // TODO: Do we want indentation in the JSONs
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Add the custom enum mapping module
        mapper.registerModule(new CustomEnumMappingModule());
        mapper.registerModule(new CustomDataMappingModule());
        mapper.registerModule(new ServiceIdMappingModule());
        mapper.registerModule(new PermissionActionMappingModule());
        mapper.registerModule(new UserGroupMappingModule());
        // Allows constructor-based creation matched by parameter names, which needs classes
        // compiled with parameter names kept.
        mapper.registerModule(new ParameterNamesModule());
        mapper.registerModule(new GuavaModule());

        return JsonUtils.createInstance(mapper);
    }

    /**
     * Writes no null fields and ignores unknown properties on read. Only this mapper knows the
     * federation interface mappings, so those config types can be read from YAML only.
     */
    public YamlUtils createYamlMapper() {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        //TODO: Do we want indentation in the YAMLs?
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(new ParameterNamesModule());
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new ConfigMappingModule());
        return YamlUtils.createInstance(mapper);
    }
}

package org.jalrenor.access.server.model.mapping.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import org.jalrenor.access.server.model.mapping.ConfigMappingModule;
import org.jalrenor.access.server.model.mapping.CustomDataMappingModule;
import org.jalrenor.access.server.model.mapping.CustomEnumMappingModule;
import org.jalrenor.access.server.model.mapping.PermissionActionMappingModule;
import org.jalrenor.access.server.model.mapping.ServiceIdMappingModule;
import org.jalrenor.access.server.model.mapping.UserGroupMappingModule;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.stereotype.Component;

/**
 * Mapping Helper to create the needed mapping utils
 *
 */
@Component
public class ModelMappingHelper {

    public JsonUtils createJsonMapper() {
        return JsonUtils.createInstance(createObjectMapper());
    }

    /**
     * Like {@link #createJsonMapper()}, but unknown properties are ignored on read, so data written
     * by a newer server can be read.
     */
    public JsonUtils createTolerantJsonMapper() {
        ObjectMapper mapper = createObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return JsonUtils.createInstance(mapper);
    }

    /**
     * Unlike the YAML mapper, this one also gets the custom enum, data, service id, permission and user
     * group modules.
     */
    public ObjectMapper createObjectMapper() {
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
        mapper.registerModule(new ConfigMappingModule());
        return mapper;
    }

    public YamlUtils createYamlMapper() {
        return YamlUtils.createInstance(createYamlMapperRaw(true));
    }

    /**
     * Writes no null fields.
     *
     * @param ignoreUnknownProperties false to fail on a property the target type does not have
     */
    public ObjectMapper createYamlMapperRaw(boolean ignoreUnknownProperties) {
        return yamlMapper(ignoreUnknownProperties);
    }

    /**
     * The YAML mapper ({@link #createYamlMapper()}) for callers that are not beans.
     */
    public static YamlUtils createAccessYamlUtils() {
        return YamlUtils.createInstance(yamlMapper(true));
    }

    private static ObjectMapper yamlMapper(boolean ignoreUnknownProperties) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !ignoreUnknownProperties);
        //TODO: Do we want indentation in the YAMLs?
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(new ParameterNamesModule());
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new ConfigMappingModule());
        return mapper;
    }
}

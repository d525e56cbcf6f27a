/* Stand-in for the maker's common library: JSON reading and writing over Jackson 2. */
package org.jalrenor.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.util.Map;

/**
 * The shared instances ignore unknown properties, know Guava, java.time
 * and constructor parameter names. {@link #getInstance()} leaves null fields out of its output,
 * {@link #getInstanceSerializingNulls()} writes them.
 */
public class JsonUtils extends ObjectMapperUtils {

    private static final JsonUtils INSTANCE = new JsonUtils(defaultMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL));
    private static final JsonUtils INSTANCE_SERIALIZING_NULLS = new JsonUtils(defaultMapper());

    private JsonUtils(ObjectMapper mapper) {
        super(mapper);
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public static JsonUtils getInstanceSerializingNulls() {
        return INSTANCE_SERIALIZING_NULLS;
    }

    public static JsonUtils createInstance(ObjectMapper mapper) {
        return new JsonUtils(mapper);
    }

    /**
     * Deep-merges the update document into the original one: objects are merged field by field,
     * any other update value replaces the original value.
     */
    public String merge(String original, String update) {
        JsonNode base = readTree(original);
        JsonNode changes = readTree(update);
        if (!(base instanceof ObjectNode) || !(changes instanceof ObjectNode)) {
            return valueToString(changes);
        }
        return valueToString(mergeInto((ObjectNode) base.deepCopy(), (ObjectNode) changes));
    }

    private static ObjectNode mergeInto(ObjectNode target, ObjectNode source) {
        for (Map.Entry<String, JsonNode> field : source.properties()) {
            JsonNode existing = target.get(field.getKey());
            if (existing instanceof ObjectNode existingObject && field.getValue() instanceof ObjectNode sourceObject) {
                mergeInto(existingObject, sourceObject);
            } else {
                target.set(field.getKey(), field.getValue());
            }
        }
        return target;
    }

    static ObjectMapper defaultMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new ParameterNamesModule());
        return mapper;
    }
}

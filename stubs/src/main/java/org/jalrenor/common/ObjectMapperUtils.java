/* Stand-in for the maker's common library: shared Jackson 2 wrapper behind JsonUtils and YamlUtils. */
package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

/**
 * Reads throw {@link JsonSensitiveDataException}, whose message names the target type and the
 * parser's location but never the input, since inputs may hold secrets. Writes throw
 * {@link JsonParsingException}.
 */
public abstract class ObjectMapperUtils {

    protected final ObjectMapper mapper;

    protected ObjectMapperUtils(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public <T> T readValue(String content, Class<T> type) {
        try {
            return mapper.readValue(content, type);
        } catch (IOException e) {
            throw readFailure(type.getName(), e);
        }
    }

    public <T> T readValue(String content, TypeReference<T> type) {
        try {
            return mapper.readValue(content, type);
        } catch (IOException e) {
            throw readFailure(type.getType().getTypeName(), e);
        }
    }

    public <T> T readValue(byte[] content, Class<T> type) {
        try {
            return mapper.readValue(content, type);
        } catch (IOException e) {
            throw readFailure(type.getName(), e);
        }
    }

    public <T> T readValue(File file, Class<T> type) {
        try {
            return mapper.readValue(file, type);
        } catch (IOException e) {
            throw readFailure(type.getName() + " from " + file, e);
        }
    }

    public JsonNode readTree(String content) {
        try {
            return mapper.readTree(content);
        } catch (IOException e) {
            throw readFailure("tree", e);
        }
    }

    public <T> T treeToValue(JsonNode node, Class<T> type) {
        try {
            return mapper.treeToValue(node, type);
        } catch (IOException e) {
            throw readFailure(type.getName(), e);
        }
    }

    public JsonNode valueToTree(Object value) {
        return mapper.valueToTree(value);
    }

    public ObjectNode createObjectNode() {
        return mapper.createObjectNode();
    }

    public String valueToString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw writeFailure(value, e);
        }
    }

    public String writeValueAsString(Object value) {
        return valueToString(value);
    }

    public byte[] valueToByteArray(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw writeFailure(value, e);
        }
    }

    public void writeValue(File file, Object value) {
        try {
            mapper.writeValue(file, value);
        } catch (IOException e) {
            throw writeFailure(value, e);
        }
    }

    private static JsonSensitiveDataException readFailure(String target, IOException e) {
        String location = e instanceof JsonProcessingException jpe && jpe.getLocation() != null
                ? " at line " + jpe.getLocation().getLineNr() + ", column " + jpe.getLocation().getColumnNr() : "";
        // The cause is dropped because Jackson's message quotes the input.
        return new JsonSensitiveDataException("Could not read " + target + location, null);
    }

    private static JsonParsingException writeFailure(Object value, IOException e) {
        String type = value == null ? "null" : value.getClass().getName();
        return new JsonParsingException("Could not write " + type + ": " + originalMessage(e), e);
    }

    private static String originalMessage(IOException e) {
        return e instanceof JsonProcessingException jpe ? jpe.getOriginalMessage() : e.getMessage();
    }
}

package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.service.scim.models.ScimUserEmail;

/**
 * One operation of a SCIM PATCH request: "add", "replace" or "remove", the attribute path and the
 * value as it was read from JSON (a string, boolean, map or list).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScimOperation {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String op;
    private String path;
    private Object value;

    /**
     * The value as a list of entries; a single entry becomes a list of one, no value none.
     */
    public MultiValueOp toMultiValueOp() {
        Object entries = value == null || value instanceof Collection<?> ? value : List.of(value);
        return MultiValueOp.builder()
                .op(op)
                .path(path)
                .value(entries == null ? null : MAPPER.convertValue(entries, MultiValueOp.ScimValue[].class))
                .build();
    }

    /**
     * The value as e-mail entries.
     */
    @JsonIgnore
    public Set<ScimUserEmail> getValueEmailSet() {
        Object entries = value instanceof Collection<?> ? value : List.of(value);
        return new HashSet<>(Arrays.asList(MAPPER.convertValue(entries, ScimUserEmail[].class)));
    }

    @JsonIgnore
    public String getValueString() {
        return value == null ? null : value.toString();
    }
}

package org.jalrenor.access.server.service.scim;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * A patch operation whose value is a list of {"value": ..., "display": ...} entries (e.g. group
 * members).
 */
@Value
@Builder
public class MultiValueOp {
    String op;
    String path;
    ScimValue[] value;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScimValue {
        private String value;
        private String display;
    }
}

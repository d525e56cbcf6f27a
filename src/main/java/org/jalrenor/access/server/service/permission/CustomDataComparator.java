package org.jalrenor.access.server.service.permission;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Equator;
import org.jalrenor.common.JsonUtils;

/**
 * Compares JsonNodes field by field; array fields are compared element by element, regardless of
 * order, instead of as a single entity. Returns 0 when equal and 1 otherwise.
 */
public class CustomDataComparator implements Comparator<JsonNode> {

    private final CustomDataEquator equator = new CustomDataEquator();

    @Override
    public int compare(JsonNode o1, JsonNode o2) {
        // if both are equal then return 0
        if (o1.equals(o2)) {
            return 0;
        }
        // if either is a value node > return 1
        if (o1.isValueNode() || o2.isValueNode()) {
            return 1;
        }
        // return 1 if sizes not equal
        if (o1.size() != o2.size()) {
            return 1;
        }
        if (o1.isArray() || o2.isArray()) {
            if (!o1.isArray() || !o2.isArray()) {
                return 1;
            }
            JsonUtils arrayUtils = JsonUtils.getInstance();
            List<JsonNode> a1s = arrayUtils.readValue(o1.toString(), new TypeReference<>() {
            });
            List<JsonNode> a2s = arrayUtils.readValue(o2.toString(), new TypeReference<>() {
            });
            return CollectionUtils.isEqualCollection(a1s, a2s, equator) ? 0 : 1;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = o1.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> next = fields.next();
            JsonNode jsonNode1 = next.getValue();
            JsonNode jsonNode2 = o2.get(next.getKey());
            // Non-array fields must match exactly; arrays on both sides are left to the
            // order-insensitive check below.
            if (jsonNode2 == null
                    || (!jsonNode2.equals(jsonNode1) && !(jsonNode2.isArray() && jsonNode1.isArray()))) {
                return 1;
            }

            if (jsonNode2.isArray() && jsonNode1.isArray()) {
                JsonUtils jsonUtils = JsonUtils.getInstance();
                List<JsonNode> o1s = jsonUtils.readValue(jsonNode1.toString(), new TypeReference<>() {
                });
                List<JsonNode> o2s = jsonUtils.readValue(jsonNode2.toString(), new TypeReference<>() {
                });
                // Order is ignored but duplicate counts must match, e.g. [a,a,b] differs from
                // [a,b,b].
                if (!CollectionUtils.isEqualCollection(o1s, o2s, equator)) {
                    return 1;
                }
            }
        }
        // return 0 if equal
        return 0;
    }

    /**
     * Custom Equator for custom JsonNode comparison.
     */
    static class CustomDataEquator implements Equator<JsonNode> {
        @Override
        public boolean equate(JsonNode jsonNode1, JsonNode jsonNode2) {
            return new CustomDataComparator().compare(jsonNode1, jsonNode2) == 0;
        }

        @Override
        public int hash(JsonNode jsonNode) {
            // A constant hash puts every element in one bucket, so isEqualCollection relies on
            // equate alone; real hashes would separate nodes that are equal only up to array
            // order.
            return 0;
        }
    }
}

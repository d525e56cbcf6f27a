/*
 * Wraps each custom-data value of every user and group in a map that holds the original under
 * "value" and "sensitive" set to false. The entity's old customData map is removed and replaced by
 * the rebuilt one; missing users or groups lists are skipped.
 */
package org.jalrenor.access.server.service.backup.migration.v4;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

/**
 * Converts custom data to have {@code sensitive} flag.
 * <p>
 * Converts users and groups in backup.
 * </p>
 */
public class V4AddSensitiveToCustomData implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        convertCustomData(config, "users");
        convertCustomData(config, "groups");
    }

    private void convertCustomData(JsonConfig config, String field) {
        List<Object> entities = config.get(field);
        if (entities != null) {
            entities.forEach(entityObj -> {
                Map<Object, Object> entity = (Map<Object, Object>) entityObj;
                Map<Object, Object> oldCustomData = (Map<Object, Object>) entity.remove("customData");
                // Keys keep their names and only the values change, for example {"team": "a"}
                // becomes {"team": {"value": "a", "sensitive": false}}.
                entity.put("customData", oldCustomData.entrySet().stream()
                        .map(entry -> Pair.of(entry.getKey(), mapOf("value", entry.getValue(), "sensitive", false)))
                        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight)));
            });
        }
    }

    @SuppressWarnings("SameParameterValue")
    private Map<String, Object> mapOf(String k1, Object v1, String k2, boolean v2) {
        // A HashMap accepts a null v1, which Map.of would reject with a NullPointerException.
        Map<String, Object> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

}

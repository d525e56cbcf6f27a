/*
 * Strips "lastModified" from every map in the backup's "tokens" list, editing the maps in place; a
 * backup without a tokens list is left unchanged.
 */
package org.jalrenor.access.server.service.backup.migration.v3;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V3BackupTokenConverter implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        List<Object> tokens = config.get("tokens");
        if (tokens != null) {
            tokens.forEach(t -> {
                var token = (Map<String, Object>) t;
                token.remove("lastModified");
            });
        }
    }
}

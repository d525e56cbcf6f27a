/*
 * Renames each server's "lastModified" key to "modified" in every entry of the backup's "servers"
 * list and fills in "privateKeyLastModified" where it is unset. The entries are changed in place;
 * a backup without a servers list is left alone.
 */
package org.jalrenor.access.server.service.backup.migration.v3;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V3BackupServerConverter implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        List<Object> servers = config.get("servers");
        if (servers != null) {
            servers.forEach(serverObj -> {
                Map<String, Object> server = (Map<String, Object>) serverObj;
                // Map.remove returns the old value, so the key moves in one step; if
                // "lastModified" was absent, "modified" is stored as null.
                server.put("modified", server.remove("lastModified"));
                ensurePrivateKeyLastModifiedHasValue(server);
            });
        }
    }

    private void ensurePrivateKeyLastModifiedHasValue(Map<String, Object> server) {
        Object lastModified = server.get("privateKeyLastModified");
        // A missing key or a value of 0 or less counts as unset and takes the entry's "created"
        // time.
        if (lastModified == null || ((Number) lastModified).longValue() <= 0) {
            long created = (Long) server.get("created");
            server.put("privateKeyLastModified", created);
        }
    }
}

package org.jalrenor.access.server.service.backup.migration.v2;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

/**
 * Usernames are kept lowercase and trimmed from this version on, as the database migration of the
 * same era did for stored users.
 */
public class V2BackupUserConverter implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        List<Object> users = config.get("users");
        if (users != null) {
            users.forEach(u -> {
                var user = (Map<String, Object>) u;
                Object username = user.get("username");
                if (username instanceof String name) {
                    user.put("username", name.toLowerCase(Locale.ROOT).trim());
                }
            });
        }
    }
}

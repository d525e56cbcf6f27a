/*
 * Rewrites the 'config' object of an imported backup JSON. It passes the object through the static
 * migrateSpecialCharValue helper of the database migration class and stores the returned map back
 * under the same key.
 */
package org.jalrenor.access.server.service.backup.migration.v13;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

@Slf4j
public class V13SpecialCharPasswordPolicyDefault implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        Map accessConfig = (Map) config.get("config");
        if (accessConfig == null) {
            log.debug("Import JSON does not contain 'config' key, nothing to do.");
            return;
        }
        Map migratedAccessConfig = AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault.migrateSpecialCharValue(accessConfig);
        // set replaces the old value, so later converters see the migrated map.
        config.set("config", migratedAccessConfig);
    }
}

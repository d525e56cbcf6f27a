package org.jalrenor.access.server.service.backup.migration.v7;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

/**
 * Keeps the old default (-1) of the token "minimum-revocable-expiry" in an imported access config
 * that does not set it, as the database migration does. Without a "config" key the import is left
 * unchanged.
 */
@Slf4j
public class V7MinRevocableExpiryDefaultValue implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        Map accessConfig = (Map) config.get("config");
        if (accessConfig == null) {
            log.debug("Import JSON does not contain 'config' key, nothing to do.");
            return;
        }
        config.set("config", AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue.migrateMinRevocableExpiryValue(accessConfig));
    }
}

package org.jalrenor.access.server.service.backup.migration.v3;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V3BackupUserConverter implements JsonConfigConverter {

    /**
     * Drops the whole users list; every other top-level key is left as it is.
     */
    @Override
    public void convert(JsonConfig config) {
        // users are not imported from this backup version
        config.remove("users");
    }
}

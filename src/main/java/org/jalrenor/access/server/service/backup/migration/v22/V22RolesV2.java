/*
 * Converter whose convert method takes the JSON config and returns without changing it.
 */
package org.jalrenor.access.server.service.backup.migration.v22;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V22RolesV2 implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
    }
}

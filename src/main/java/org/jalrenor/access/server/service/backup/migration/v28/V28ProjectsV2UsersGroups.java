/*
 * Implements JsonConfigConverter, but convert has no statements, so the config it receives stays
 * unchanged.
 */
package org.jalrenor.access.server.service.backup.migration.v28;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V28ProjectsV2UsersGroups implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
    }
}

/*
 * Implements the converter contract with a convert method that reads nothing from the config and
 * changes nothing in it.
 */
package org.jalrenor.access.server.service.backup.migration.v40;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

@Slf4j
public class V40CreateLifecyclesFromExistingEnvironments implements JsonConfigConverter {
    @Override
    public void convert(JsonConfig config) {
    }
}

/*
 * Converter that returns from convert without reading or writing the config, while @Slf4j still
 * generates a static logger field.
 */
package org.jalrenor.access.server.service.backup.migration.v29;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

@Slf4j
public class V29ProjectResourceV2 implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
    }
}

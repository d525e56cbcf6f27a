/*
 * Migration converter whose convert body is empty, so running it leaves every key of the config
 * untouched.
 */
package org.jalrenor.access.server.service.backup.migration.v25;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public class V25ProjectResourceV2 implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {}
}

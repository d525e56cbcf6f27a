package org.jalrenor.access.migration.api.json;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

/**
 * A conversion step of a {@link JsonConfig}.
 */
public interface JsonConfigConverter extends MigratableConfigConverter<JsonConfig> {
}

package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_14__DefaultProjectConfigurationDefaultValues;

/**
 * See AbstractV4_14__DefaultProjectConfigurationDefaultValues description.
 *
 */
public class V4_14__DefaultProjectConfigurationDefaultValues extends AbstractV4_14__DefaultProjectConfigurationDefaultValues {
}

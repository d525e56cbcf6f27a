/*
 * PostgreSQL variant of AbstractV4_14__DefaultProjectConfigurationDefaultValues; it inherits all
 * behavior and adds no code.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_14__DefaultProjectConfigurationDefaultValues;

public class V4_14__DefaultProjectConfigurationDefaultValues extends AbstractV4_14__DefaultProjectConfigurationDefaultValues {
}

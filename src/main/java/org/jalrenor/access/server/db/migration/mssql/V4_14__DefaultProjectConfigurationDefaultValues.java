/*
 * Empty SQL Server subclass; AbstractV4_14__DefaultProjectConfigurationDefaultValues runs here as
 * inherited, with no method overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_14__DefaultProjectConfigurationDefaultValues;

public class V4_14__DefaultProjectConfigurationDefaultValues extends AbstractV4_14__DefaultProjectConfigurationDefaultValues {

}

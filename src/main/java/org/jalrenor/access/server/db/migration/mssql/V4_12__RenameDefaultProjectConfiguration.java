/*
 * Empty SQL Server subclass; it adds nothing to AbstractV4_12__RenameDefaultProjectConfiguration
 * and overrides nothing.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_12__RenameDefaultProjectConfiguration;

public class V4_12__RenameDefaultProjectConfiguration extends AbstractV4_12__RenameDefaultProjectConfiguration {

}

package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName;

/**
 * Added a new column project_key and migrated some tenants to use it instead of project_name
 * This migration updates project_key for those tenants
 *
 */
public class V7_14_0_1__UseProjectKeyInsteadOfProjectName extends AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName {
}

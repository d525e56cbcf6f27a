/*
 * Oracle variant of this migration; it adds nothing and inherits all behavior from its base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;

public class V7_19_0_1__RemoveXrayAdminPrivileges extends AbstractV7_19_0_1__RemoveXrayAdminPrivileges {
}

/*
 * Derby subclass with an empty body, so the inherited abstract migration runs unchanged on Derby.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;

public class V7_19_0_1__RemoveXrayAdminPrivileges extends AbstractV7_19_0_1__RemoveXrayAdminPrivileges {
}

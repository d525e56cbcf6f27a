/*
 * PostgreSQL variant; all of its behavior is inherited unchanged from
 * AbstractV7_40_1_0__ReadPolicyRoleAction.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;

public class V7_40_1_0__ReadPolicyRoleAction extends AbstractV7_40_1_0__ReadPolicyRoleAction {
}

/*
 * Derby subclass with an empty body, so the inherited abstract migration runs as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;

public class V7_40_1_0__ReadPolicyRoleAction extends AbstractV7_40_1_0__ReadPolicyRoleAction {
}

package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;

/**
* Add policy read action to the relevant default roles.
*
*/
public class V7_40_1_0__ReadPolicyRoleAction extends AbstractV7_40_1_0__ReadPolicyRoleAction {
}

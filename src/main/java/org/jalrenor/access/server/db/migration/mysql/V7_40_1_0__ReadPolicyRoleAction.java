package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;

/**
 * See details at {@link AbstractV7_40_1_0__ReadPolicyRoleAction}.
 */
public class V7_40_1_0__ReadPolicyRoleAction extends AbstractV7_40_1_0__ReadPolicyRoleAction {
}

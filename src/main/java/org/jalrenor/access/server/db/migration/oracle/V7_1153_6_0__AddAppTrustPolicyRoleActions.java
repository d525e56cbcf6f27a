package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1153_6_0__AddAppTrustPolicyRoleActions extends AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions {
}

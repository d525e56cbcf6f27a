/*
 * Derby-package migration adding no code; its behavior is wholly inherited from
 * AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions;

public class V7_1153_6_0__AddAppTrustPolicyRoleActions extends AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions {}

/*
 * Derby subclass that overrides nothing; the abstract base class supplies every step of this
 * migration as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId;

public class V7_60_0_0__EnvironmentRoleEntityBothNameAndId extends AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId {
}

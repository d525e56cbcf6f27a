/*
 * Derby-package migration with an empty body that runs
 * AbstractV7_1169_0_0__FixGlobalRolesDuplicates exactly as written there.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1169_0_0__FixGlobalRolesDuplicates;

public class V7_1169_0_0__FixGlobalRolesDuplicates extends AbstractV7_1169_0_0__FixGlobalRolesDuplicates {}

package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1169_0_0__FixGlobalRolesDuplicates;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1169_0_0__FixGlobalRolesDuplicates extends AbstractV7_1169_0_0__FixGlobalRolesDuplicates {
}

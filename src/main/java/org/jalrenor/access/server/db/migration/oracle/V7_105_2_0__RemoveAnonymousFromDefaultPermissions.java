package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_105_2_0__RemoveAnonymousFromDefaultPermissions extends AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions {
}

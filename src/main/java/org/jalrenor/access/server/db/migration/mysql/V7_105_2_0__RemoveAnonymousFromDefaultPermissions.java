package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_105_2_0__RemoveAnonymousFromDefaultPermissions extends AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions {
}

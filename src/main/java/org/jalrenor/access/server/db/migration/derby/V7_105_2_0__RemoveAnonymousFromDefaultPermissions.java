/*
 * Subclasses AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions in the derby package
 * without adding or overriding members.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions;

public class V7_105_2_0__RemoveAnonymousFromDefaultPermissions extends AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions {

}

/*
 * Derby subclass with an empty body; all migration logic comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_27__ProjectReleaseManagerRole;

public class V4_27__ProjectReleaseManagerRole extends AbstractV4_27__ProjectReleaseManagerRole {
}

/*
 * Derby subclass that adds nothing; its abstract base supplies all migration logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV3_7__LowercaseAllUsers;

public class V3_7__LowercaseAllUsers extends AbstractV3_7__LowercaseAllUsers {
}

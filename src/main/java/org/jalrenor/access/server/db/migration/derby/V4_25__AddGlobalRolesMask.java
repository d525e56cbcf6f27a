/*
 * Derby subclass with an empty body; its abstract base supplies all migration logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_25__AddGlobalRolesMask;

public class V4_25__AddGlobalRolesMask extends AbstractV4_25__AddGlobalRolesMask {
}

/*
 * Derby subclass that overrides nothing, so the inherited abstract migration runs as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_26__CovertProjectAdminToRole;

public class V4_26__CovertProjectAdminToRole extends AbstractV4_26__CovertProjectAdminToRole {
}

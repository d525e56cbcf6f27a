/*
 * Derby subclass with an empty body, so the inherited abstract migration runs unchanged on Derby.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;

public class V7_59_0_0__EnvironmentRoleEntityNameToId extends AbstractV7_59_0_0__EnvironmentRoleEntityNameToId {
}

/*
 * Derby subclass with an empty body, so the inherited abstract migration runs unchanged.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_20__DefaultRoleEnvironment;

public class V4_20__DefaultRoleEnvironment extends AbstractV4_20__DefaultRoleEnvironment {
}

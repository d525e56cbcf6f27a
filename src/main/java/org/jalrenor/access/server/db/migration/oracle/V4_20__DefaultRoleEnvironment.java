package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_20__DefaultRoleEnvironment;

/**
 * Add environment data object and associate with role data object.
 *
 */
public class V4_20__DefaultRoleEnvironment extends AbstractV4_20__DefaultRoleEnvironment {

}

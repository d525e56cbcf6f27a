package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_20__DefaultRoleEnvironment;

/**
 * See details at AbstractV4_20__DefaultRoleEnvironment.
 */
public class V4_20__DefaultRoleEnvironment extends AbstractV4_20__DefaultRoleEnvironment {
}

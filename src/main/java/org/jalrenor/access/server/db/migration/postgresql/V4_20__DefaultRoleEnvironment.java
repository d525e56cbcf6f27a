package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_20__DefaultRoleEnvironment;

/**
 * Set the default role environment property in default project config
 *
 */
public class V4_20__DefaultRoleEnvironment extends AbstractV4_20__DefaultRoleEnvironment {
}

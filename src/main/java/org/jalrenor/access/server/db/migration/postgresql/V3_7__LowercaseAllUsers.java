package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV3_7__LowercaseAllUsers;

/**
 * @see AbstractV3_7__LowercaseAllUsers
 */
public class V3_7__LowercaseAllUsers extends AbstractV3_7__LowercaseAllUsers {
}

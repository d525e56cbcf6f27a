package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV3_7__LowercaseAllUsers;

/**
 * Lowercases all usernames in the access_users table.
 *
 */
public class V3_7__LowercaseAllUsers extends AbstractV3_7__LowercaseAllUsers {
}

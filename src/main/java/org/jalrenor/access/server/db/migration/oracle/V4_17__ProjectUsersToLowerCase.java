package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_17__ProjectUsersToLowerCase;

/**
 * Lowercases all project usernames.
 *
 */
public class V4_17__ProjectUsersToLowerCase extends AbstractV4_17__ProjectUsersToLowerCase {
}

package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_17__ProjectUsersToLowerCase;

/**
 * @see AbstractV4_17__ProjectUsersToLowerCase
 */
public class V4_17__ProjectUsersToLowerCase extends AbstractV4_17__ProjectUsersToLowerCase {
}

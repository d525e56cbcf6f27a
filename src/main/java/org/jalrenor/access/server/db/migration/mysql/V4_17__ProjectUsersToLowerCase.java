package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_17__ProjectUsersToLowerCase;

/**
 * See details at AbstractV4_17__ProjectUsersToLowerCase.
 */
public class V4_17__ProjectUsersToLowerCase extends AbstractV4_17__ProjectUsersToLowerCase {
}

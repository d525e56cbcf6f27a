package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1155_1_0__AddAppTrustManagerAndMlRolesV2 extends AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2 {
}

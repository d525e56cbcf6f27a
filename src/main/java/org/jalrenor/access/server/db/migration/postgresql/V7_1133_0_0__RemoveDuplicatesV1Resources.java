package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1133_0_0__RemoveDuplicatesV1Resources;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1133_0_0__RemoveDuplicatesV1Resources extends AbstractV7_1133_0_0__RemoveDuplicatesV1Resources {
}

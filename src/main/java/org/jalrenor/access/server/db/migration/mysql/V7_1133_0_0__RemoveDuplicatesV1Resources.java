package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1133_0_0__RemoveDuplicatesV1Resources;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1133_0_0__RemoveDuplicatesV1Resources extends AbstractV7_1133_0_0__RemoveDuplicatesV1Resources {
}

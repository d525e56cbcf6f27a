package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1134_1_0__RemoveAutoSharedResources;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1134_1_0__RemoveAutoSharedResources extends AbstractV7_1134_1_0__RemoveAutoSharedResources {
}

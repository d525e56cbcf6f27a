package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1171_0_0__FixProjectResourcesAlignment;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1171_0_0__FixProjectResourcesAlignment extends AbstractV7_1171_0_0__FixProjectResourcesAlignment {
}

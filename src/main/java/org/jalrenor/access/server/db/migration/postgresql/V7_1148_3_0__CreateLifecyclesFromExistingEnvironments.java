package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1148_3_0__CreateLifecyclesFromExistingEnvironments extends AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments {
}

package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_4__RemoveRouterServiceIdMappings;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_105_4__RemoveRouterServiceIdMappings extends AbstractV7_105_4__RemoveRouterServiceIdMappings {
}

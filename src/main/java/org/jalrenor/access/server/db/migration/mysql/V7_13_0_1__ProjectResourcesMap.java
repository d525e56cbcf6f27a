package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_13_0_1__ProjectResourcesMap;

/**
 * See details at {@link AbstractV7_13_0_1__ProjectResourcesMap}.
 */
public class V7_13_0_1__ProjectResourcesMap extends AbstractV7_13_0_1__ProjectResourcesMap {
}

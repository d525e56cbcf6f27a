package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_13_0_1__ProjectResourcesMap;

/**
 * @see AbstractV7_13_0_1__ProjectResourcesMap
 */
public class V7_13_0_1__ProjectResourcesMap extends AbstractV7_13_0_1__ProjectResourcesMap {
}

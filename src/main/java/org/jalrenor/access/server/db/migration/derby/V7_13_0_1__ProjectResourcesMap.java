/*
 * Derby subclass with an empty body, so the inherited abstract migration runs unchanged.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_13_0_1__ProjectResourcesMap;

public class V7_13_0_1__ProjectResourcesMap extends AbstractV7_13_0_1__ProjectResourcesMap {
}

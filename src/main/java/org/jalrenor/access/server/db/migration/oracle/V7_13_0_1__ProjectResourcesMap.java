package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_13_0_1__ProjectResourcesMap;

/**
 * Added a new column ENVIRONMENTS to support multiple repositories in environment(using a <environment, related repoKey> map).
 *
 */
public class V7_13_0_1__ProjectResourcesMap extends AbstractV7_13_0_1__ProjectResourcesMap {
}

/*
 * Subclasses AbstractV7_105_4__RemoveRouterServiceIdMappings for the derby package, with every
 * member inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_105_4__RemoveRouterServiceIdMappings;

public class V7_105_4__RemoveRouterServiceIdMappings extends AbstractV7_105_4__RemoveRouterServiceIdMappings {

}

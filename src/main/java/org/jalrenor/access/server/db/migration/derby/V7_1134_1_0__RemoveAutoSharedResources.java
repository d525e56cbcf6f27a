/*
 * Subclasses AbstractV7_1134_1_0__RemoveAutoSharedResources in the derby package, with every
 * member inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1134_1_0__RemoveAutoSharedResources;

public class V7_1134_1_0__RemoveAutoSharedResources extends AbstractV7_1134_1_0__RemoveAutoSharedResources {
}

/*
 * Subclasses AbstractV7_1133_0_0__RemoveDuplicatesV1Resources in the derby package, with every
 * member inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1133_0_0__RemoveDuplicatesV1Resources;

public class V7_1133_0_0__RemoveDuplicatesV1Resources extends AbstractV7_1133_0_0__RemoveDuplicatesV1Resources {
}

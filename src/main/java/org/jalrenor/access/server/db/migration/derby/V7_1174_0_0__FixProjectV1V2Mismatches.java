/*
 * Derby-package migration with an empty body, so AbstractV7_1174_0_0__FixProjectV1V2Mismatches
 * supplies all of its behavior.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1174_0_0__FixProjectV1V2Mismatches;

public class V7_1174_0_0__FixProjectV1V2Mismatches extends AbstractV7_1174_0_0__FixProjectV1V2Mismatches {}

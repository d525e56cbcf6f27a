/*
 * Derby-package migration adding no code; all of its steps are inherited from
 * AbstractV7_1171_0_0__FixProjectResourcesAlignment.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1171_0_0__FixProjectResourcesAlignment;

public class V7_1171_0_0__FixProjectResourcesAlignment extends AbstractV7_1171_0_0__FixProjectResourcesAlignment {}

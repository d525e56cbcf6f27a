/*
 * Empty oracle-package subclass; it overrides nothing, so the shared abstract base class defines
 * the whole migration.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1185_0_0__CleanOrphanPermissionNameMapperRows;

public class V7_1185_0_0__CleanOrphanPermissionNameMapperRows
    extends AbstractV7_1185_0_0__CleanOrphanPermissionNameMapperRows {}

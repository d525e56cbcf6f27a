/*
 * Derby subclass with an empty body; behavior is entirely inherited from the abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;

public class V4_0__UpdatePermissionCustomData extends AbstractV4_0__UpdatePermissionCustomData {
}

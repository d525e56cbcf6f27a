/*
 * Derby-package subclass of AbstractV7_1145_0_2__MigrateGlobalUsers; it has an empty body.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_2__MigrateGlobalUsers;

public class V7_1145_0_2__MigrateGlobalUsers extends AbstractV7_1145_0_2__MigrateGlobalUsers {
}

/*
 * Derby-package subclass of AbstractV7_108_1__MigrateEnvironmentsOnceAgain, with every member
 * inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_108_1__MigrateEnvironmentsOnceAgain;

public class V7_108_1__MigrateEnvironmentsOnceAgain extends AbstractV7_108_1__MigrateEnvironmentsOnceAgain {

}

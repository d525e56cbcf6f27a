/*
 * Derby-package subclass with an empty body, so every step comes unchanged from
 * AbstractV7_1152_0_0__MigrateProjectsOnceAgain.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1152_0_0__MigrateProjectsOnceAgain;

public class V7_1152_0_0___MigrateProjectsOnceAgain extends AbstractV7_1152_0_0__MigrateProjectsOnceAgain {}

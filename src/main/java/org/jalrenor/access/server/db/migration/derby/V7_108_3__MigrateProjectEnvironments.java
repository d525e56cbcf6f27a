/*
 * Subclasses AbstractV7_108_3__MigrateProjectEnvironments in the derby package, with an empty
 * body.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_108_3__MigrateProjectEnvironments;

public class V7_108_3__MigrateProjectEnvironments extends AbstractV7_108_3__MigrateProjectEnvironments {

}

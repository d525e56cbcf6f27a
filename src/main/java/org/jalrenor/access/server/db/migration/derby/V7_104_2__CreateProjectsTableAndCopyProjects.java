/*
 * Places AbstractV7_104_2__CreateProjectsTableAndCopyProjects in the derby package, adding and
 * overriding no members.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_104_2__CreateProjectsTableAndCopyProjects;

public class V7_104_2__CreateProjectsTableAndCopyProjects extends AbstractV7_104_2__CreateProjectsTableAndCopyProjects {
}

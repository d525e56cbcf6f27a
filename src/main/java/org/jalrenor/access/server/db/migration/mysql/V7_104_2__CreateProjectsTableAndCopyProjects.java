package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_104_2__CreateProjectsTableAndCopyProjects;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_104_2__CreateProjectsTableAndCopyProjects extends AbstractV7_104_2__CreateProjectsTableAndCopyProjects {
}

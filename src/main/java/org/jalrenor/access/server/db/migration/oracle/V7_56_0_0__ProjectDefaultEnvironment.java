package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_56_0_0__ProjectDefaultEnvironment;

/**
 * Associate each project's default role with given default environment
 *
 */
public class V7_56_0_0__ProjectDefaultEnvironment extends AbstractV7_56_0_0__ProjectDefaultEnvironment {
}

package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_56_0_0__ProjectDefaultEnvironment;

/**
 * @see AbstractV7_56_0_0__ProjectDefaultEnvironment
 */
public class V7_56_0_0__ProjectDefaultEnvironment extends AbstractV7_56_0_0__ProjectDefaultEnvironment {
}

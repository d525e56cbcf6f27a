package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_56_0_0__ProjectDefaultEnvironment;

/**
 * See details at {@link AbstractV7_56_0_0__ProjectDefaultEnvironment}.
 */
public class V7_56_0_0__ProjectDefaultEnvironment extends AbstractV7_56_0_0__ProjectDefaultEnvironment {
}

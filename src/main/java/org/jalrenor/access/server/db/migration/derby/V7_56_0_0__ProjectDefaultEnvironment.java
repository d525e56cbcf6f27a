/*
 * Derby subclass that adds nothing; the abstract base supplies all of this migration's logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_56_0_0__ProjectDefaultEnvironment;

public class V7_56_0_0__ProjectDefaultEnvironment extends AbstractV7_56_0_0__ProjectDefaultEnvironment {
}

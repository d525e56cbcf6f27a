/*
 * Derby-package subclass that overrides no method and inherits all work from
 * AbstractV7_1175_0_0__FixResourceEnvironments.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1175_0_0__FixResourceEnvironments;

public class V7_1175_0_0__FixResourceEnvironments extends AbstractV7_1175_0_0__FixResourceEnvironments {}

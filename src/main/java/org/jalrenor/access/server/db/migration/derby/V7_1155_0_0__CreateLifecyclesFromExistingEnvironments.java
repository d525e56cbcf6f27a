/*
 * Derby-package subclass with an empty body, so the work is exactly what
 * AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments defines.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments;

public class V7_1155_0_0__CreateLifecyclesFromExistingEnvironments extends AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments {}

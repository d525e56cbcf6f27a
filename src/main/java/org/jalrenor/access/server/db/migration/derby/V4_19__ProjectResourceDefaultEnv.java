/*
 * Derby subclass with an empty body; all migration logic comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_19__ProjectResourceDefaultEnv;

public class V4_19__ProjectResourceDefaultEnv extends AbstractV4_19__ProjectResourceDefaultEnv {
}

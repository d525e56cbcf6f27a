package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_19__ProjectResourceDefaultEnv;

/**
 * @see AbstractV4_19__ProjectResourceDefaultEnv
 */
public class V4_19__ProjectResourceDefaultEnv extends AbstractV4_19__ProjectResourceDefaultEnv {
}

package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_19__ProjectResourceDefaultEnv;

/**
 * See details at AbstractV4_19__ProjectResourceDefaultEnv.
 */
public class V4_19__ProjectResourceDefaultEnv extends AbstractV4_19__ProjectResourceDefaultEnv {
}

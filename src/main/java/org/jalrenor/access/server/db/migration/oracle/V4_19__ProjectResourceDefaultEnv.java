package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_19__ProjectResourceDefaultEnv;

/**
 * Add support for project external resource repository key to be resolved by environment (the default environment).
 *
 */
public class V4_19__ProjectResourceDefaultEnv extends AbstractV4_19__ProjectResourceDefaultEnv {
}

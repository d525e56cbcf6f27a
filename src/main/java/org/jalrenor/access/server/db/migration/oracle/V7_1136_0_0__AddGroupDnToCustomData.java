package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_0_0__AddGroupDnToCustomData;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1136_0_0__AddGroupDnToCustomData extends AbstractV7_1136_0_0__AddGroupDnToCustomData {
}

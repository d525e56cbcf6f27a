package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_0_0__AddGroupDnToCustomData;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1136_0_0__AddGroupDnToCustomData extends AbstractV7_1136_0_0__AddGroupDnToCustomData {
}

/*
 * Adds no members; all behavior comes from AbstractV3_7__LowercaseAllUsers unchanged.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV3_7__LowercaseAllUsers;

public class V3_7__LowercaseAllUsers extends AbstractV3_7__LowercaseAllUsers {
}

/*
 * Derby-package migration that runs AbstractV7_1173_0_0__ReconcileDefaultRoles exactly as defined,
 * overriding nothing.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_0_0__ReconcileDefaultRoles;

public class V7_1173_0_0__ReconcileDefaultRoles extends AbstractV7_1173_0_0__ReconcileDefaultRoles {}

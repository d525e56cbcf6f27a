/*
 * Empty mssql-package subclass that inherits every step of its migration from the shared abstract
 * base.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1183_0_0__FixCannedRolePredefinedFlag;

public class V7_1183_0_0__FixCannedRolePredefinedFlag extends AbstractV7_1183_0_0__FixCannedRolePredefinedFlag {}

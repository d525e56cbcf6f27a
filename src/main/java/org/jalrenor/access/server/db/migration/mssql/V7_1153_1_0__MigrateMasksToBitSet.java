/*
 * SQL Server-package subclass with an empty body that runs
 * AbstractV7_1153_1_0__MigrateMasksToBitSet exactly as defined.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_1_0__MigrateMasksToBitSet;

public class V7_1153_1_0__MigrateMasksToBitSet extends AbstractV7_1153_1_0__MigrateMasksToBitSet {}

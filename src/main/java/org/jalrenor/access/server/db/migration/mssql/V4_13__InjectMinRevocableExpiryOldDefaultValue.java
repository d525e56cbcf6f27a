/*
 * Empty SQL Server subclass; AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue supplies
 * everything it does, with no overrides.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

public class V4_13__InjectMinRevocableExpiryOldDefaultValue extends AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue {
}

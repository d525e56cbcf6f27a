/*
 * Empty SQL Server subclass; it reuses AbstractV4_21__PasswordPolicy and overrides nothing.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_21__PasswordPolicy;

public class V4_21__PasswordPolicy extends AbstractV4_21__PasswordPolicy {
}

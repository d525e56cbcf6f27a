/*
 * Empty SQL Server subclass; all behaviour comes from AbstractV4_11__TlsMinimalVersion.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_11__TlsMinimalVersion;

public class V4_11__TlsMinimalVersion extends AbstractV4_11__TlsMinimalVersion {
}

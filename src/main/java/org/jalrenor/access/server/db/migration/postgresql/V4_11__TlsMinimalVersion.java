package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_11__TlsMinimalVersion;

/**
 *
 * @see AbstractV4_11__TlsMinimalVersion
 */
public class V4_11__TlsMinimalVersion extends AbstractV4_11__TlsMinimalVersion {
}

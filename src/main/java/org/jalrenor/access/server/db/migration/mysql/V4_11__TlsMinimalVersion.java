/*
 * Adds no members; all behavior comes from AbstractV4_11__TlsMinimalVersion unchanged.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_11__TlsMinimalVersion;

public class V4_11__TlsMinimalVersion extends AbstractV4_11__TlsMinimalVersion {
}

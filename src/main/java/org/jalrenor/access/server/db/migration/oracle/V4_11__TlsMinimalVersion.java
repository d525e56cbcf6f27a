/*
 * Oracle variant of this migration that inherits all behavior from its base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_11__TlsMinimalVersion;

public class V4_11__TlsMinimalVersion extends AbstractV4_11__TlsMinimalVersion {
}

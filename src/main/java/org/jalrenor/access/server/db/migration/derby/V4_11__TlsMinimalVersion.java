/*
 * Derby subclass that adds nothing; all migration behavior comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_11__TlsMinimalVersion;

public class V4_11__TlsMinimalVersion extends AbstractV4_11__TlsMinimalVersion {
}

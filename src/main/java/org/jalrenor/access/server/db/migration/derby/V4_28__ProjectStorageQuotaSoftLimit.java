/*
 * Derby subclass that adds nothing; behavior is entirely inherited from the abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_28__ProjectStorageQuotaSoftLimit;

public class V4_28__ProjectStorageQuotaSoftLimit extends AbstractV4_28__ProjectStorageQuotaSoftLimit {
}

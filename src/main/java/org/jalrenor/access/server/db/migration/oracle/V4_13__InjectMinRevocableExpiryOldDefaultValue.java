/*
 * Oracle variant of this migration; it adds nothing and inherits all behavior from its abstract
 * base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

public class V4_13__InjectMinRevocableExpiryOldDefaultValue extends AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue {
}

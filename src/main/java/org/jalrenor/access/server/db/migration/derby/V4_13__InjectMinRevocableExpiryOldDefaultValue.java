/*
 * Derby subclass that overrides nothing; the abstract base class supplies every step of this
 * migration as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

public class V4_13__InjectMinRevocableExpiryOldDefaultValue extends AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue {
}

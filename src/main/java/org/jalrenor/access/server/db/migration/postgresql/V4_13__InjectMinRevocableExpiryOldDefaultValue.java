/*
 * PostgreSQL variant of AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue; it inherits all
 * behavior and adds no code.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

public class V4_13__InjectMinRevocableExpiryOldDefaultValue extends AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue {
}

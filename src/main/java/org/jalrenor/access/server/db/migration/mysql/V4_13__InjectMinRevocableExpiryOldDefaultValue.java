package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue;

/**
 * See AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue description.
 *
 */
public class V4_13__InjectMinRevocableExpiryOldDefaultValue extends AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue {
}

/*
 * Adds no members; all behavior comes from AbstractV3_16__AddUserNameTypeToToken without any
 * override.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;

public class V3_16__AddUserNameTypeToToken extends AbstractV3_16__AddUserNameTypeToToken {
}

package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;

/**
 * @see AbstractV3_16__AddUserNameTypeToToken
 */
public class V3_16__AddUserNameTypeToToken extends AbstractV3_16__AddUserNameTypeToToken {

}

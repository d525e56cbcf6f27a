/*
 * Derby subclass with an empty body, so it runs the inherited abstract migration exactly.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;

public class V3_16__AddUserNameTypeToToken extends AbstractV3_16__AddUserNameTypeToToken {
}

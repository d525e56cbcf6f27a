/*
 * Derby subclass with an empty body; behavior is entirely inherited from the abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_17__ProjectUsersToLowerCase;

public class V4_17__ProjectUsersToLowerCase extends AbstractV4_17__ProjectUsersToLowerCase {
}

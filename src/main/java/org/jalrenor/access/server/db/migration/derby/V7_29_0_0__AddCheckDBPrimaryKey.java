/*
 * Derby subclass whose only change is the query the base migration runs to find an existing
 * constraint.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_29_0_0__AddCheckDBPrimaryKey;

public class V7_29_0_0__AddCheckDBPrimaryKey extends AbstractV7_29_0_0__AddCheckDBPrimaryKey {
  @Override
  protected String checkConstraintExist() {
    // Reads Derby's SYS.SYSCONSTRAINTS catalog by name, in upper case because Derby stores
    // unquoted identifiers that way.
    return "SELECT C.CONSTRAINTNAME \n" +
            "FROM \n" +
            "    SYS.SYSCONSTRAINTS C \n" +
            "WHERE \n" +
            "    C.CONSTRAINTNAME = 'ACCESS_DB_CHECK_PK'";
  }
}

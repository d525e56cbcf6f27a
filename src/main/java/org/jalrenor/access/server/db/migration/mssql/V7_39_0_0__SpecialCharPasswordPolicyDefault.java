/*
 * Empty SQL Server subclass; AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault supplies every
 * step, and this class overrides no method.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

public class V7_39_0_0__SpecialCharPasswordPolicyDefault extends AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault {

}

/*
 * PostgreSQL variant of AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault; it inherits all
 * behavior and adds no code.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

public class V7_39_0_0__SpecialCharPasswordPolicyDefault extends AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault {
}

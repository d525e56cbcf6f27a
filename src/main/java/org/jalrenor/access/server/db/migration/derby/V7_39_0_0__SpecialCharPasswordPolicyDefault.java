/*
 * Derby subclass that overrides nothing; the abstract base class supplies every step of this
 * migration unchanged.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

public class V7_39_0_0__SpecialCharPasswordPolicyDefault extends AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault {
}

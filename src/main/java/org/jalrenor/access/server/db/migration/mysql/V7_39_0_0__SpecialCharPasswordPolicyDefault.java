package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

/**
 * See details at {@link AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault}.
 */
public class V7_39_0_0__SpecialCharPasswordPolicyDefault extends AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault {
}

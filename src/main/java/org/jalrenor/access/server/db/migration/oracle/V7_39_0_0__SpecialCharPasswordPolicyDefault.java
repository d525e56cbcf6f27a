package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault;

/**
 * Append new password policy default values (special characters).
 *
 */
public class V7_39_0_0__SpecialCharPasswordPolicyDefault extends AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault {
}

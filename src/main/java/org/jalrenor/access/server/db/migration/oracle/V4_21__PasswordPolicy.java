package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_21__PasswordPolicy;

/**
 * Add valid_until field to user and password_policy to the config
 *
 */
public class V4_21__PasswordPolicy extends AbstractV4_21__PasswordPolicy {

}

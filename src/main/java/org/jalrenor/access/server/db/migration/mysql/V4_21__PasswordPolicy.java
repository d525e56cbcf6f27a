package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_21__PasswordPolicy;

/**
 * See details at AbstractV4_21__PasswordPolicy.
 */
public class V4_21__PasswordPolicy extends AbstractV4_21__PasswordPolicy {
}

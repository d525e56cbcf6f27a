/*
 * PostgreSQL variant that inherits everything from AbstractV4_21__PasswordPolicy without changes.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_21__PasswordPolicy;

public class V4_21__PasswordPolicy extends AbstractV4_21__PasswordPolicy {
}

/*
 * Derby subclass that adds nothing; its abstract base supplies all migration logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_21__PasswordPolicy;

public class V4_21__PasswordPolicy extends AbstractV4_21__PasswordPolicy {
}

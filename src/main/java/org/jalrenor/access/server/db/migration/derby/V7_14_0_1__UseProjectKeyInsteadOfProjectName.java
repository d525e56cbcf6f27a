/*
 * Derby subclass that overrides nothing; the abstract base class supplies every step of this
 * migration as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName;

public class V7_14_0_1__UseProjectKeyInsteadOfProjectName extends AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName {
}

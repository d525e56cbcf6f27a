package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName;

/**
 * @see AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName
 */
public class V7_14_0_1__UseProjectKeyInsteadOfProjectName extends AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName {
}

package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName;

/**
 * See details at {@link AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName}.
 */
public class V7_14_0_1__UseProjectKeyInsteadOfProjectName extends AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName {
}

/*
 * Derby-package subclass that overrides nothing, so
 * AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager supplies every step it performs.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager;

public class V7_1153_5_0__RenameApplicationAdminToAppTrustManager extends AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager {}

/*
 * Derby-package migration that inherits everything from
 * AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2 and overrides no method.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2;

public class V7_1155_1_0__AddAppTrustManagerAndMlRolesV2 extends AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2 {}

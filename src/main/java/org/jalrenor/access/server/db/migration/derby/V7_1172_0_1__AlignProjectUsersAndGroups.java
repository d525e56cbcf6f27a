/*
 * Derby-package subclass with an empty body, taking all behavior unchanged from
 * AbstractV7_1172_0_1__AlignProjectUsersAndGroups.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1172_0_1__AlignProjectUsersAndGroups;

public class V7_1172_0_1__AlignProjectUsersAndGroups extends AbstractV7_1172_0_1__AlignProjectUsersAndGroups {}

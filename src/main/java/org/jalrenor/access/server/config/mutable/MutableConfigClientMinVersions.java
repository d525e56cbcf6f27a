/*
 * Narrows the four required-version groups for project role features to their mutable subtypes, so
 * each group's settings can be changed in place. No setter replaces a group.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigClientMinVersions;

public interface MutableConfigClientMinVersions extends ConfigClientMinVersions {
    @Override
    MutableConfigClientProjectDestinationRolesRequiredVersions getProjectDestinationRoles();
    @Override
    MutableConfigClientProjectApplicationAdminRolesRequiredVersions getProjectApplicationAdminRoles();
    @Override
    MutableConfigClientProjectMlRoleActionsRequiredVersions getProjectMlRoleActions();
    @Override
    MutableConfigClientProjectAppTrustPolicyActionsRequiredVersions getProjectAppTrustPolicyRoleActions();
}

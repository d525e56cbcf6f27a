/*
 * Four required-version sections for project role features. Each has the same shape: a flag that
 * excludes every version, and a version string each for Go, Java and Node.js.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigClientMinVersions {
    ConfigClientProjectDestinationRolesRequiredVersions getProjectDestinationRoles();
    ConfigClientProjectApplicationAdminRolesRequiredVersions getProjectApplicationAdminRoles();
    ConfigClientProjectMlRoleActionsRequiredVersions getProjectMlRoleActions();
    ConfigClientProjectAppTrustPolicyRolesRequiredVersions getProjectAppTrustPolicyRoleActions();
}

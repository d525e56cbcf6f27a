/*
 * Groups four sets of required client versions, one per project role area, into a single mutable
 * configuration node. Each nested object is created once with this node and held in a final field.
 * Every getter therefore hands back the same live instance, and changes made through it land in
 * this node. Lombok builds equality from these four fields only, leaving ConfigImplBase state out
 * of the comparison.
 */
package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientMinVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientMinVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientProjectApplicationAdminRolesRequiredVersions;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigClientMinVersionsImpl extends ConfigImplBase<ConfigClientMinVersions> implements MutableConfigClientMinVersions {

    private final ConfigClientProjectDestinationRolesRequiredVersionsImpl projectDestinationRoles = new ConfigClientProjectDestinationRolesRequiredVersionsImpl();
    private final ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl projectApplicationAdminRoles = new ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl();
    private final ConfigClientProjectMlRoleActionsRequiredVersionsImpl projectMlRoleActions = new ConfigClientProjectMlRoleActionsRequiredVersionsImpl();
    private final ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl projectAppTrustPolicyRoleActions = new ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl();


    @Nonnull
    @Override
    public ConfigClientProjectDestinationRolesRequiredVersionsImpl getProjectDestinationRoles() {
        return projectDestinationRoles;
    }

    @Nonnull
    @Override
    public MutableConfigClientProjectApplicationAdminRolesRequiredVersions getProjectApplicationAdminRoles() {
        return projectApplicationAdminRoles;
    }

    @Nonnull
    @Override
    public ConfigClientProjectMlRoleActionsRequiredVersionsImpl getProjectMlRoleActions() {
        return projectMlRoleActions;
    }

    @Nonnull
    @Override
    public ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl getProjectAppTrustPolicyRoleActions() {
        return projectAppTrustPolicyRoleActions;
    }
}

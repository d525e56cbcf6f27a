package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigPermissions;
import org.jalrenor.access.server.config.mutable.MutableConfigPermissions;
import org.jalrenor.access.server.service.permission.v2.PermissionManageTypes;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigPermissionsImpl extends ConfigImplBase<ConfigPermissions> implements MutableConfigPermissions {
    private Boolean allowAdminAccessToPermissionsV1Api;
    private String manageUserPermissionType;

    /**
     * Passing null clears the setting, and the getter then reports false.
     */
    public void setAllowAdminAccessToPermissionsV1Api(Boolean allowAdminAccessToPermissionsV1Api) {
        this.allowAdminAccessToPermissionsV1Api = allowAdminAccessToPermissionsV1Api;
    }

    public boolean getAllowAdminAccessToPermissionsV1Api() {
        return Optional.ofNullable(allowAdminAccessToPermissionsV1Api).orElse(false);
    }

    public void setManageUserPermissionType(String manageUserPermissionType) {
        // The input is stored as the permission string of the matching PermissionManageTypes
        // constant, not as given.
        this.manageUserPermissionType = PermissionManageTypes.fromString(manageUserPermissionType).getPermission();
    }

    @Override
    public String getManageUserPermissionType() {
        // An unset value reads as the permission of USERS_ACTIONS_EXCLUDING_MANAGE.
        return Optional.ofNullable(manageUserPermissionType).orElse(PermissionManageTypes.USERS_ACTIONS_EXCLUDING_MANAGE.getPermission());
    }
}

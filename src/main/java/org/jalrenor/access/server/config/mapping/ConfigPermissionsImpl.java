/*
 * Holds permission settings for admin access to the v1 permissions API and for what a user manager
 * may do, including toward the anonymous user. Every field is nullable, and each getter
 * substitutes a default while it is unset: false for the flags, an empty list for the actions and
 * USERS_ACTIONS_EXCLUDING_MANAGE for the permission type. Lombok builds equals and hashCode over
 * these fields.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.List;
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
    private Boolean manageUserCanAssignAnonymous;
    private List<String> manageUserAnonymousActions;

    public void setAllowAdminAccessToPermissionsV1Api(Boolean allowAdminAccessToPermissionsV1Api) {
        this.allowAdminAccessToPermissionsV1Api = allowAdminAccessToPermissionsV1Api;
    }

    public boolean getAllowAdminAccessToPermissionsV1Api() {
        return Optional.ofNullable(allowAdminAccessToPermissionsV1Api).orElse(false);
    }

    public void setManageUserPermissionType(String manageUserPermissionType) {
        // The raw string is mapped through PermissionManageTypes, so the stored value is that
        // type's permission string rather than the text the caller passed in.
        this.manageUserPermissionType = PermissionManageTypes.fromString(manageUserPermissionType).getPermission();
    }

    @Override
    public String getManageUserPermissionType() {
        return Optional.ofNullable(manageUserPermissionType).orElse(PermissionManageTypes.USERS_ACTIONS_EXCLUDING_MANAGE.getPermission());
    }

    /**
     * Whether a user manager (not an admin) may give the anonymous user permissions.
     */
    @Override
    public boolean getManageUserCanAssignAnonymous() {
        return Optional.ofNullable(manageUserCanAssignAnonymous).orElse(false);
    }

    public void setManageUserCanAssignAnonymous(Boolean manageUserCanAssignAnonymous) {
        this.manageUserCanAssignAnonymous = manageUserCanAssignAnonymous;
    }

    /**
     * The actions a user manager may give the anonymous user (action names).
     */
    @Override
    public List<String> getManageUserAnonymousActions() {
        // An unset or null list reads as the immutable empty List.of(), so this getter never
        // returns null.
        return Optional.ofNullable(manageUserAnonymousActions).orElse(List.of());
    }

    public void setManageUserAnonymousActions(List<String> manageUserAnonymousActions) {
        this.manageUserAnonymousActions = manageUserAnonymousActions;
    }
}

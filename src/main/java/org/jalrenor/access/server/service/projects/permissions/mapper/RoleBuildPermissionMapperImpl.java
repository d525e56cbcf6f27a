/*
 * Maps a build-scoped RoleActions constant to a generic Action, giving null for null or for any
 * constant outside the five build cases.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleBuildPermissionMapperImpl implements RoleBuildPermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Switching on a null enum throws NullPointerException, hence this early return.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_BUILD: action = Action.READ;
                break;
            case ANNOTATE_BUILD: action = Action.ANNOTATE;
                break;
            case DEPLOY_BUILD: action = Action.DEPLOY;
                break;
            case DELETE_BUILD: action = Action.DELETE;
                break;
            case MANAGE_XRAY_MD_BUILD: action = Action.MANAGE_XRAY_MD;
                break;
            // Constants of other resource types have no build equivalent and yield null.
            default: action = null;
        }

        return action;
    }
}

/*
 * Spring component with the destination mapping: DISTRIBUTE_DESTINATION gives DISTRIBUTE,
 * DELETE_DESTINATION gives DELETE, and null or any other role action gives null.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleDestinationPermissionMapperImpl implements RoleDestinationPermissionMapper {

    @Override
    public Action fromRoleAction( RoleActions roleActions ) {
        if ( roleActions == null ) {
            return null;
        }

        Action action;

        switch ( roleActions ) {
            case DISTRIBUTE_DESTINATION:
                action = Action.DISTRIBUTE;
                break;
            case DELETE_DESTINATION:
                action = Action.DELETE;
                break;
            // Every role action outside the two destination ones returns null.
            default:
                action = null;
        }

        return action;
    }
}

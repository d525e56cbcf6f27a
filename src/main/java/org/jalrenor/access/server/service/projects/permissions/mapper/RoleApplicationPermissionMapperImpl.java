/*
 * Spring component holding the application mapping as a switch: null input gives null, and so do
 * unlisted role actions.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleApplicationPermissionMapperImpl implements RoleApplicationPermissionMapper {

    @Override
    public Action fromRoleAction( RoleActions roleActions ) {
        if ( roleActions == null ) {
            return null;
        }

        Action action;

        switch ( roleActions ) {
            case READ_APPLICATION:
                action = Action.READ;
                break;
            case CREATE_APPLICATION:
                action = Action.DEPLOY;
                break;
            case DELETE_APPLICATION:
                action = Action.DELETE;
                break;
            // Binding an application is reported as the generic DISTRIBUTE action.
            case BIND_APPLICATION:
                action = Action.DISTRIBUTE;
                break;
            // Any role action outside the four application ones, such as a build action, yields
            // null.
            default:
                action = null;
        }

        return action;
    }
}

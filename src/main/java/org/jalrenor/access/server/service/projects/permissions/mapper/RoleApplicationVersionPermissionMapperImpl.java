/*
 * Spring component that maps the six application version role actions to READ, DEPLOY, ANNOTATE,
 * DELETE or DISTRIBUTE, and returns null for null input and for any other role action.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleApplicationVersionPermissionMapperImpl implements RoleApplicationVersionPermissionMapper {

    @Override
    public Action fromRoleAction( RoleActions roleActions ) {
        if ( roleActions == null ) {
            return null;
        }

        Action action;

        switch ( roleActions ) {
            case READ_APPLICATION_VERSION:
                action = Action.READ;
                break;
            case CREATE_APPLICATION_VERSION:
                action = Action.DEPLOY;
                break;
            case ANNOTATE_APPLICATION_VERSION:
                action = Action.ANNOTATE;
                break;
            case DELETE_APPLICATION_VERSION:
                action = Action.DELETE;
                break;
            // Promote and the release case below both yield DISTRIBUTE, so a caller cannot tell
            // them apart from the result.
            case PROMOTE_APPLICATION_VERSION:
                action = Action.DISTRIBUTE;
                break;
            case RELEASE_APPLICATION_VERSION:
                action = Action.DISTRIBUTE;
                break;
            // Any other role action yields null.
            default:
                action = null;
        }

        return action;
    }
}

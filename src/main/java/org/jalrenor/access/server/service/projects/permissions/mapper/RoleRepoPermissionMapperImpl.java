/*
 * Maps repository role actions to generic Action values for repository permissions, with null for
 * null input or any unlisted constant.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleRepoPermissionMapperImpl implements RoleRepoPermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Needed because switching on a null enum throws NullPointerException.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_REPOSITORY: action = Action.READ;
                break;
            case ANNOTATE_REPOSITORY: action = Action.ANNOTATE;
                break;
            // DEPLOY_CACHE_REPOSITORY becomes the plain DEPLOY action; no cache-specific action is
            // produced.
            case DEPLOY_CACHE_REPOSITORY: action = Action.DEPLOY;
                break;
            // Likewise DELETE_OVERWRITE_REPOSITORY becomes plain DELETE.
            case DELETE_OVERWRITE_REPOSITORY: action = Action.DELETE;
                break;
            case MANAGE_XRAY_MD_REPOSITORY: action = Action.MANAGE_XRAY_MD;
                break;
            default: action = null;
        }

        return action;
    }
}

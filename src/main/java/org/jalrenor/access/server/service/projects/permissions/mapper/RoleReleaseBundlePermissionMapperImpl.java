/*
 * Maps release-bundle role actions onto generic Action values, six cases in all, returning null
 * for null input or any other constant.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleReleaseBundlePermissionMapperImpl implements RoleReleaseBundlePermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Early return, since switching on null throws NullPointerException.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_RELEASE_BUNDLE: action = Action.READ;
                break;
            case ANNOTATE_RELEASE_BUNDLE: action = Action.ANNOTATE;
                break;
            // Creating a bundle maps to the generic DEPLOY action rather than one named after
            // creation.
            case CREATE_RELEASE_BUNDLE: action = Action.DEPLOY;
                break;
            case DISTRIBUTE_RELEASE_BUNDLE: action = Action.DISTRIBUTE;
                break;
            case DELETE_RELEASE_BUNDLE: action = Action.DELETE;
                break;
            case MANAGE_XRAY_MD_RELEASE_BUNDLE: action = Action.MANAGE_XRAY_MD;
                break;
            // Constants of other resource types yield null here.
            default: action = null;
        }

        return action;
    }
}

/*
 * Maps the two node-pool pipeline role actions to READ and MANAGE; null input and every other
 * RoleActions constant produce null.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleNodePoolPipelinePermissionMapperImpl implements RoleNodePoolPipelinePermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Avoids the NullPointerException a switch on null would throw.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_POOLS_PIPELINE: action = Action.READ;
                break;
            case MANAGE_POOLS_PIPELINE: action = Action.MANAGE;
                break;
            // Non-pool constants have no pool meaning here.
            default: action = null;
        }

        return action;
    }
}

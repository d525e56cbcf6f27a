/*
 * Maps the two integration-pipeline role actions to READ and MANAGE, returning null for null input
 * or any other RoleActions constant.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleIntegrationPipelinePermissionMapperImpl implements RoleIntegrationPipelinePermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Checked first because a switch on a null enum reference throws NullPointerException.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_INTEGRATIONS_PIPELINE: action = Action.READ;
                break;
            case MANAGE_INTEGRATIONS_PIPELINE: action = Action.MANAGE;
                break;
            // Unlisted constants yield null, not an exception.
            default: action = null;
        }

        return action;
    }
}

/*
 * Maps source-pipeline role actions, including the pipeline trigger right, to READ, TRIGGER or
 * MANAGE, with null for null input or any other constant.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleSourcePipelinePermissionMapperImpl implements RoleSourcePipelinePermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Switching on a null enum throws NullPointerException, so handle null first.
        if ( roleActions == null ) {
            return null;
        }

        Action action;
        switch ( roleActions ) {
            case READ_SOURCES_PIPELINE: action = Action.READ;
                break;
            case TRIGGER_PIPELINE: action = Action.TRIGGER;
                break;
            case MANAGE_SOURCES_PIPELINE: action = Action.MANAGE;
                break;
            // Unlisted constants map to null.
            default: action = null;
        }

        return action;
    }
}

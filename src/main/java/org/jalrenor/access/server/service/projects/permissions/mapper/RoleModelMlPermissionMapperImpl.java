/*
 * Spring component that implements the model mapper's fromRoleAction as a switch mirroring the
 * interface's value mappings; the resource type, mask and action set come from the interface
 * defaults.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleModelMlPermissionMapperImpl implements RoleModelMlPermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Null input returns null, which fromRoleMask filters out.
        if (roleActions == null) {
            return null;
        } else {
            Action action;
            switch (roleActions) {
                case READ_MODEL_ML:
                    action = Action.READ;
                    break;
                case CREATE_MODEL_ML:
                    action = Action.DEPLOY;
                    break;
                case DELETE_MODEL_ML:
                    action = Action.DELETE;
                    break;
                // Actions other than the three model actions map to null.
                default:
                    action = null;
            }

            return action;
        }
    }

}

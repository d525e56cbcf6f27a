/*
 * Spring component implementing the runtime environment mapper's fromRoleAction, which maps its
 * single action to DEPLOY; everything else comes from the interface defaults.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleRuntimeEnvMlPermissionMapperImpl implements RoleRuntimeEnvMlPermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        if (roleActions == null) {
            return null;
        } else {
            Action action;
            switch (roleActions) {
                case MANAGE_RUNTIME_ENV_ML:
                    action = Action.DEPLOY;
                    break;
                // Every other role action, including those of other resources, yields null.
                default:
                    action = null;
            }

            return action;
        }
    }
}

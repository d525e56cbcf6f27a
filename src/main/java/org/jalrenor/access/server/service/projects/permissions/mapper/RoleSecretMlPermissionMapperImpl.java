/*
 * Spring component that supplies the secret mapper with a switch-based fromRoleAction matching the
 * interface's value mappings, with creation mapped to DEPLOY; everything else comes from the
 * interface defaults.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleSecretMlPermissionMapperImpl implements RoleSecretMlPermissionMapper {

    @Override
    public Action fromRoleAction(RoleActions roleActions) {
        // Null input yields null, which fromRoleMask filters out.
        if (roleActions == null) {
            return null;
        } else {
            Action action;
            switch (roleActions) {
                case READ_SECRET_ML:
                    action = Action.READ;
                    break;
                case CREATE_SECRET_ML:
                    action = Action.DEPLOY;
                    break;
                case DELETE_SECRET_ML:
                    action = Action.DELETE;
                    break;
                // Role actions of other resources map to null.
                default:
                    action = null;
            }

            return action;
        }
    }

}

/*
 * Spring component with the ML datasource mapping: read, create and delete map to READ, DEPLOY and
 * DELETE, while null or any other role action gives null.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleDatasourceMlPermissionMapperImpl implements RoleDatasourceMlPermissionMapper {

    @Override
    public Action fromRoleAction( RoleActions roleActions ) {
        if ( roleActions == null ) {
            return null;
        }

        Action action;

        switch ( roleActions ) {
            case READ_DATASOURCE_ML:
                action = Action.READ;
                break;
            case CREATE_DATASOURCE_ML:
                action = Action.DEPLOY;
                break;
            case DELETE_DATASOURCE_ML:
                action = Action.DELETE;
                break;
            // Role actions of other resource types fall through to null.
            default:
                action = null;
        }

        return action;
    }
}

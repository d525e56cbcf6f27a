/*
 * Spring component that translates app trust policy role actions: null gives null, and read,
 * create and delete map to READ, DEPLOY and DELETE.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

@Component
public class RoleAppTrustPolicyPermissionMapperImpl implements RoleAppTrustPolicyPermissionMapper {

    @Override
    public Action fromRoleAction( RoleActions roleActions ) {
        if ( roleActions == null ) {
            return null;
        }

        Action action;

        switch ( roleActions ) {
            case READ_APPTRUST_POLICY:
                action = Action.READ;
                break;
            case CREATE_APPTRUST_POLICY:
                action = Action.DEPLOY;
                break;
            case DELETE_APPTRUST_POLICY:
                action = Action.DELETE;
                break;
            // Role actions of other resource types fall through to null, as the interface's
            // ANY_UNMAPPED rule asks.
            default:
                action = null;
        }

        return action;
    }
}

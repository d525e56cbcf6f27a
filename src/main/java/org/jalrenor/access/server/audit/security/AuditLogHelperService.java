/*
 * Spring singleton that exposes, through Lombok getters, one shared empty user, group, token,
 * permission and role. Each is built once, when the component is created.
 */
package org.jalrenor.access.server.audit.security;

import lombok.Getter;

import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.springframework.stereotype.Component;

@Component
@Getter
public class AuditLogHelperService {


    private final UserImpl emptyUser = UserImpl.emptyUser();

    private final GroupImpl emptyGroup = GroupImpl.emptyGroup();
    /**
     * Token and role come from their default builders with no fields set, not from an
     * empty-instance factory.
     */
    private final TokenImpl emptyToken = TokenImpl.builder().build();

    private final PermissionImpl emptyPerm = PermissionImpl.emptyPermission();

    private final RoleModel emptyRole = RoleModel.builder().build();

}

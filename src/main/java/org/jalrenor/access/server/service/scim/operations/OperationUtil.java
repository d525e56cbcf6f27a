/*
 * Static helpers for SCIM user patches: one recognises a non-empty "add" to a given path, the
 * other moves a user into the SCIM realm on the update request only when the user is not already
 * there.
 */
package org.jalrenor.access.server.service.scim.operations;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jvnet.hk2.annotations.Service;

@Slf4j
@Service
public class OperationUtil {

    public static boolean isAddOpWithPath(ScimOperation op, String path) {
        // Short-circuiting means the value is converted to a string only after the op and path
        // have matched.
        return "add".equalsIgnoreCase(op.getOp()) && path.equalsIgnoreCase(op.getPath()) && StringUtils.isNotEmpty(op.getValue().toString());
    }

    public static void handleRealm(ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, User user) {
        // A user whose realm is null also fails this check, so the realm is set for them too.
        if (!Realm.SCIM.equals(user.getRealm())){
            log.debug("Update existing user {} with 'realm={}'", user.getUsername(), Realm.SCIM);
            updateUserRequestBuilder.realm(Realm.SCIM);
        }
    }
}

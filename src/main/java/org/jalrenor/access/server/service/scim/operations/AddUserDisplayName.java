/*
 * Matches a user patch that adds displayName and, when applied, only delegates to the shared realm
 * handling with the request builder and the current user.
 */
package org.jalrenor.access.server.service.scim.operations;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AddUserDisplayName implements UserOperation {
    @Override
    public boolean match(ScimOperation operation) {
        return OperationUtil.isAddOpWithPath(operation, "displayName");
    }

    @Override
    public void apply(ScimOperation op, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, User user) {
        // The op argument is not read here, so the displayName value carried by the request does
        // not reach the builder through this class.
        OperationUtil.handleRealm(updateUserRequestBuilder, user);
    }
}

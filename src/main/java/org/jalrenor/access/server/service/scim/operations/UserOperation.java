/*
 * User patch handlers: match decides whether an operation applies, and apply writes its effect
 * into the update request builder, with the current user at hand.
 */
package org.jalrenor.access.server.service.scim.operations;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;

public interface UserOperation {
    boolean match(ScimOperation operation);

    void apply(ScimOperation op, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, User user);
}

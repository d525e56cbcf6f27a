/*
 * Maps a SCIM replace on a user's active flag to an enabled or disabled UserStatus on the update
 * request. Two request shapes match: path "active" with a true/false value, or a replace whose
 * value is a map holding an "active" key, whatever the path. apply normalises either shape into a
 * SingleValueOp with a string value and parses it into a status. It sets that status on the
 * builder only when it differs from the user's stored status.
 */
package org.jalrenor.access.server.service.scim.operations;

import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.SingleValueOp;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ChangeStatus implements UserOperation {
    @Override
    public boolean match(ScimOperation operation) {
        return isReplaceActiveOp(operation) || isReplaceActiveNoPathOp(operation);
    }

    @Override
    public void apply(ScimOperation op, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, User user) {
        SingleValueOp singleValueOp = SingleValueOp.builder().build();
        // The path form is tested first, so an operation that passes both tests takes its value
        // directly from op.getValue().
        if (isReplaceActiveOp(op)) {
            singleValueOp = getReplaceActiveOp(op);
        } else if (isReplaceActiveNoPathOp(op)) {
            singleValueOp = getReplaceActiveNoPathOp(op);
        }
        UserStatus statusFromRequest = getStatusFromRequest(singleValueOp);
        UserStatus statusFromDb = user.getStatus();
        // When the statuses are equal the builder is left untouched, so resending the current
        // active flag produces no status change.
        if (statusFromRequest.equals(statusFromDb)) {
            log.debug("User {} has 'status={}' attribute on both request and db", user.getUsername(), user.getStatus());
            return;
        }
        updateUserRequestBuilder.status(statusFromRequest);
        log.debug("Update user {} with 'active={}' attribute", user.getUsername(), statusFromRequest.getName());
    }

    private boolean isReplaceActiveOp(ScimOperation op) {
        return "active".equalsIgnoreCase(op.getPath())
                && "replace".equalsIgnoreCase(op.getOp())
                && isBooleanValue(op.getValue());
    }

    private SingleValueOp getReplaceActiveOp(ScimOperation op) {
        return SingleValueOp.builder()
                .op(op.getOp())
                .path(op.getPath())
                .value(op.getValue().toString())
                .build();
    }

    private boolean isReplaceActiveNoPathOp(ScimOperation op) {
        // Only a LinkedHashMap value is recognised, for example {"active": false}. Unlike the path
        // form, the entry is not passed through isBooleanValue; Boolean.parseBoolean reads it
        // later.
        return "replace".equalsIgnoreCase(op.getOp())
                && op.getValue() instanceof LinkedHashMap
                && ((LinkedHashMap)op.getValue()).containsKey("active");
    }

    private SingleValueOp getReplaceActiveNoPathOp(ScimOperation op) {
        return SingleValueOp.builder().path("active").value(((LinkedHashMap)op.getValue()).get("active").toString()).op("replace").build();
    }

    private UserStatus getStatusFromRequest(SingleValueOp userModel) {
        // getting status value from active value.
        boolean active = Boolean.parseBoolean(userModel.getValue());
        // parseBoolean ignores case: "TRUE" gives ENABLED, while "false" or any other text gives
        // DISABLED.
        return active ? UserStatus.ENABLED : UserStatus.DISABLED;
    }

    private boolean isBooleanValue(Object value) {
        // Accepts a Boolean object or any value whose string form is "true" or "false", ignoring
        // case. "False" passes; "1" and null (which becomes "null") fail.
        if (value instanceof Boolean) {
            return true;
        }
        return (Boolean.TRUE.toString()).equalsIgnoreCase(String.valueOf(value)) ||
                (Boolean.FALSE.toString()).equalsIgnoreCase(String.valueOf(value));
    }
}

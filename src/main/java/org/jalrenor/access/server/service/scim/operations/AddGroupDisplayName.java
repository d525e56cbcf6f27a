/*
 * Recognises an add to a group's displayName and applies it as a no-op, leaving the group spec
 * builder untouched.
 */
package org.jalrenor.access.server.service.scim.operations;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AddGroupDisplayName implements GroupOperation {
    @Override
    public boolean match(ScimOperation op) {
        // The literals are the receivers of equalsIgnoreCase, so a null op or path gives false
        // instead of throwing.
        return "add".equalsIgnoreCase(op.getOp()) && "displayName".equalsIgnoreCase(op.getPath());
    }

    @Override
    public void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName) {
        // display name changes are accepted but ignored
    }
}

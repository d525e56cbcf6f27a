/*
 * Recognises an add to a group's externalId and copies the operation's string value into the group
 * spec builder as its external id.
 */
package org.jalrenor.access.server.service.scim.operations;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AddGroupExternalId implements GroupOperation {
    @Override
    public boolean match(ScimOperation op) {
        // Both tests ignore case, so "ADD" with "ExternalID" matches, and a null op or path simply
        // does not match.
        return "add".equalsIgnoreCase(op.getOp()) && "externalId".equalsIgnoreCase(op.getPath());
    }

    @Override
    public void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName) {
        builder.externalId(op.getValueString());
    }
}

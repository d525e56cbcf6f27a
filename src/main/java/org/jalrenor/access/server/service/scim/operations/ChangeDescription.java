/*
 * Treats an add and a replace on a group's description the same way, writing the operation's
 * string value into the group spec builder as the description.
 */
package org.jalrenor.access.server.service.scim.operations;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ChangeDescription implements GroupOperation {
    @Override
    public boolean match(ScimOperation op) {
        // Verb and path are compared ignoring case; any other path, or a null one, does not match.
        return ("add".equalsIgnoreCase(op.getOp()) || "replace".equalsIgnoreCase(op.getOp()))
                && "description".equalsIgnoreCase(op.getPath());
    }

    @Override
    public void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName) {
        builder.description(op.getValueString());
    }
}

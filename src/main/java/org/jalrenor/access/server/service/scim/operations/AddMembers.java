/*
 * Turns a SCIM add-members operation into a list of usernames for the group spec builder. Matching
 * is handed to the shared helper with the "add" verb. apply converts the operation to its
 * multi-value form, collects its values into a fresh list, passes that list to the database check,
 * and then sets it as the users to add.
 */
package org.jalrenor.access.server.service.scim.operations;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.MultiValueOp;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AddMembers implements GroupOperation {

    GroupOperationUtil groupOperationUtil;

    public AddMembers(GroupOperationUtil groupOperationUtil) {
        this.groupOperationUtil = groupOperationUtil;
    }

    @Override
    public boolean match(ScimOperation op) {
        return groupOperationUtil.isAddRemoveMembersOp(op, "add");
    }

    @Override
    public void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName) {
        builder.usersToAdd(handleMembersToAdd(op.toMultiValueOp()));
    }

    private List<String> handleMembersToAdd(MultiValueOp op) {
        List<String> members = new ArrayList<>();
        groupOperationUtil.addToList(members, op.getValue());
        // The check runs on the whole collected list, and the same list object is then returned to
        // apply.
        groupOperationUtil.checkOnDB(members);
        return members;
    }
}

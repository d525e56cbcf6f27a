/*
 * Builds the list of usernames to drop from a group for SCIM remove operations in two shapes. The
 * first is a remove with no value whose path, other than plain "members", yields a username
 * through the helper. The second is a members remove recognised by the shared helper. apply
 * gathers names from both shapes into one list, passes it to the database check and sets it as the
 * users to remove.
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
public class RemoveMembers implements GroupOperation {

    GroupOperationUtil groupOperationUtil;

    public RemoveMembers(GroupOperationUtil groupOperationUtil) {
        this.groupOperationUtil = groupOperationUtil;
    }

    @Override
    public boolean match(ScimOperation op) {
        return isRegexFormat(op) || groupOperationUtil.isAddRemoveMembersOp(op, "remove");
    }

    @Override
    public void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName) {
        List<String> members = createMemberListToRemoveFromPatchModel(op, groupName);
        groupOperationUtil.checkOnDB(members);
        builder.usersToRemove(members);

    }

    private List<String> createMemberListToRemoveFromPatchModel(ScimOperation op, String groupName) {
        // The path-named member comes first and listed members are appended after it, so an
        // operation matching both shapes contributes names from both.
        List<String> members = removeMembersRegexInPathFormat(groupName, op);
        if (groupOperationUtil.isAddRemoveMembersOp(op, "remove")) {
            members.addAll(removeMultipleMembers(groupName, op.toMultiValueOp()));
        }
        return members;
    }

    private List<String> removeMultipleMembers(String groupName, MultiValueOp op) {
        List<String> members = new ArrayList<>();
        // In case of empty list - remove all users for this group
        if (op.getValue() == null || op.getValue().length == 0) {
            // The list is passed in empty and returned after the call, so whatever the helper puts
            // into it becomes the removal set.
            groupOperationUtil.usersToRemove(groupName, members);
        } else {
            groupOperationUtil.addToList(members, op.getValue());
        }
        return members;
    }

    private List<String> removeMembersRegexInPathFormat(String groupName, ScimOperation op) {
        List<String> members = new ArrayList<>();
        if (isRegexFormat(op)) {
            members.add(groupOperationUtil.extractUsernameAndValidateInGroup(op, groupName));
        }
        return members;
    }

    private boolean isRegexFormat(ScimOperation op) {
        // The conditions short-circuit left to right, so username extraction runs only for a
        // remove with no value and a non-null path other than "members".
        return "remove".equalsIgnoreCase(op.getOp()) && op.getValue() == null && op.getPath() != null
                && !"members".equalsIgnoreCase(op.getPath())
                && !groupOperationUtil.extractUsernameFromSingleValuePath(op).isEmpty();
    }
}

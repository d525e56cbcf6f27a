/*
 * Helpers for SCIM group patch handling: they pick out the "members" operations of a patch, gather
 * member values or a group's current usernames into a caller-supplied collection, and check users
 * against the user and group services. Each lookup turns service failures into SCIM errors: a
 * missing user or group becomes ScimNotFoundException, SCIM exceptions pass through unchanged, and
 * anything else becomes ScimGeneralException. extractUsernameAndValidateInGroup chains path
 * parsing with the membership check, so a caller gets a username only once both have passed.
 */
package org.jalrenor.access.server.service.scim.operations;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.scim.MultiValueOp;
import org.jalrenor.access.server.service.scim.ScimConstants;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimGeneralException;
import org.jalrenor.access.server.service.scim.errors.ScimNotFoundException;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class GroupOperationUtil {

    /**
     * Used both as the debug log message and as the exception message, so the caller sees no
     * detail of the underlying failure.
     */
    public static final String UNEXPECTED_ERROR = "Unexpected error ";
    /**
     * Suffix appended to the user, group or path that was looked up, e.g. "bob" becomes "bob isn't
     * found".
     */
    public static final String ISNT_FOUND = " isn't found";
    private final UsersService usersService;
    private final GroupsService groupsService;

    public GroupOperationUtil(UsersService usersService, GroupsService groupsService) {
        this.usersService = usersService;
        this.groupsService = groupsService;
    }

    @Nonnull
    boolean isAddRemoveMembersOp(ScimOperation op, String operation) {
        // Both comparisons ignore case, so path "Members" with op "ADD" matches operation "add".
        return "members".equalsIgnoreCase(op.getPath()) && operation.equalsIgnoreCase(op.getOp());
    }

    @Nonnull
    List<MultiValueOp> getAddRemoveOp(ScimPatchModel patchModel, String operation) {
        // Operations are converted to MultiValueOp before the op name is compared, so the filter
        // checks the converted op value.
        return patchModel.getOperations().stream()
                .filter(e -> "members".equalsIgnoreCase(e.getPath()))
                .map(ScimOperation::toMultiValueOp)
                .filter(op ->  operation.equalsIgnoreCase(op.getOp()))
                .collect(Collectors.toList());
    }

    void addToList(Collection<String> membersList, MultiValueOp.ScimValue[] members) {
        // A null array adds nothing; duplicates are kept or dropped according to the collection
        // the caller passes.
        if (members != null) {
            for (MultiValueOp.ScimValue member : members) {
                membersList.add(member.getValue());
            }
        }
    }

    String extractUsernameFromSingleValuePath(ScimOperation op) {
        Matcher m = ScimConstants.SCIM_MEMBERS_PATH_PATTERN.matcher(op.getPath());
        // find() looks for the pattern anywhere in the path, and group(0) returns only the matched
        // substring, not the whole path.
        if (!m.find()) {
            throw new ScimNotFoundException(op.getPath() + ISNT_FOUND);
        }
        return m.group(0);
    }

    String extractUsernameAndValidateInGroup(ScimOperation op, String groupName) {
        String username = extractUsernameFromSingleValuePath(op);
        validateUserExistInGroup(username, groupName);
        return username;
    }

    /**
     * Appends every current member's username, so the caller ends up with the group's full
     * membership in its collection.
     */
    void usersToRemove(String groupName, Collection<String> membersList) {
        for (User user : getGroupUsers(groupName)) {
            membersList.add(user.getUsername());
        }
    }

    public List<User> getGroupUsers(String groupName) {
        try {
            List<User> users = usersService.findUsersByGroupNameAnonymous(groupName);
            // The full user list is logged only at trace level; debug logs just the success.
            if (log.isTraceEnabled()) {
                log.trace("getGroupUsers done successfully: {}", users);
            } else {
                log.debug("getGroupUsers done successfully");
            }
            return users;
        } catch (GroupNotFoundException e) {
            log.debug("Couldn't find group {}. Exception: {}", groupName, e.getMessage());
            throw new ScimNotFoundException(groupName + ISNT_FOUND);
        } catch (ScimException e) {
            // SCIM exceptions are rethrown as-is so the generic branch below does not turn them
            // into a general error.
            throw e;
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
    }

    public void validateUserExistInGroup(String userName, String groupName) {
        try {
            User currentUser = usersService.findByUsername(userName);
            List<Group> userGroups = groupsService.findUserGroups(currentUser);
            // Group names are compared with equals, so membership is case-sensitive.
            boolean isExistInGroup = userGroups.stream()
                    .map(Group::getName)
                    .anyMatch(userGroup -> userGroup.equals(groupName));

            // Throwing inside the try relies on the ScimException branch below to let this
            // not-found error through unchanged.
            if (!isExistInGroup) {
                throw new ScimNotFoundException(userName + ISNT_FOUND);
            }
        } catch (UserNotFoundException e) {
            throw new ScimNotFoundException(userName + ISNT_FOUND);
        } catch (ScimException e) {
            throw e;
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
    }

    public void checkOnDB(List<String> users) {
        // Only a one-element list is looked up; an empty list or a list of two or more returns
        // with no lookup and no error.
        if (users.size() == 1) {
            String username = users.get(0);
            try {
                usersService.findByUsername(username);
            } catch (UserNotFoundException e) {
                throw new ScimNotFoundException(username + ISNT_FOUND);
            } catch (ScimException e) {
                throw e;
            } catch (Exception e) {
                log.debug(UNEXPECTED_ERROR, e);
                throw new ScimGeneralException(UNEXPECTED_ERROR);
            }
        }
    }
}

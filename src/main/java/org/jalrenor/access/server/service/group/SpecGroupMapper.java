package org.jalrenor.access.server.service.group;

/**
 * Splits a replace-with-members request into the group to replace and the member changes.
 */
public interface SpecGroupMapper {

    GroupSpec toGroupSpec(ReplaceGroupSpec replaceGroupSpec);

    ManageGroupMembersSpec toManageGroupMembersSpec(ReplaceGroupSpec replaceGroupSpec);
}

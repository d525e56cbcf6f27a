/*
 * Splits a ReplaceGroupSpec field by field. The group fields go into a new GroupSpec, and the name
 * and user lists go into a ManageGroupMembersSpec, so both results name the same group.
 */
package org.jalrenor.access.server.service.group;

import org.springframework.stereotype.Component;

@Component
public class SpecGroupMapperImpl implements SpecGroupMapper {

    @Override
    public GroupSpec toGroupSpec(ReplaceGroupSpec replaceGroupSpec) {
        // usersToAdd and usersToRemove are left out here, and null fields pass through unchanged.
        return GroupSpec.builder()
                .name(replaceGroupSpec.getName())
                .description(replaceGroupSpec.getDescription())
                .autoJoin(replaceGroupSpec.isAutoJoin())
                .realm(replaceGroupSpec.getRealm())
                .realmAttributes(replaceGroupSpec.getRealmAttributes())
                .customData(replaceGroupSpec.getCustomData())
                .externalId(replaceGroupSpec.getExternalId())
                .build();
    }

    @Override
    public ManageGroupMembersSpec toManageGroupMembersSpec(ReplaceGroupSpec replaceGroupSpec) {
        // The user lists are handed over as references, not copies, and a null list stays null.
        return new ManageGroupMembersSpec()
                .groupName(replaceGroupSpec.getName())
                .usersToAdd(replaceGroupSpec.getUsersToAdd())
                .usersToRemove(replaceGroupSpec.getUsersToRemove());
    }
}

package org.jalrenor.access.server.service.scim;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.models.ScimGroupModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.springframework.stereotype.Component;

/**
 * Maps a SCIM group replacing a stored group: the group moves to the SCIM realm and keeps its
 * custom data; its members become the SCIM members (by user name), so the current members not
 * listed are removed and the listed ones not yet members are added.
 */
@Component
public class ScimGroupMapper {

    public ReplaceGroupSpec toGroupSpecWithMembers(ScimGroupResponseModel groupModel, Set<String> currentMembers,
                                                   Map<String, String> customData) {
        Set<String> members = groupModel.getMembers() == null ? Set.of() : groupModel.getMembers().stream()
                .map(ScimGroupModel.ScimGroupUser::getValue)
                .collect(Collectors.toSet());
        return ReplaceGroupSpec.builder()
                .name(groupModel.getDisplayName())
                .externalId(groupModel.getExternalId())
                .realm(Realm.SCIM)
                .customData(customData)
                .usersToAdd(members.stream().filter(member -> !currentMembers.contains(member)).toList())
                .usersToRemove(currentMembers.stream().filter(member -> !members.contains(member)).toList())
                .build();
    }
}

/*
 * Converts Crowd library Group objects into CrowdGroup models, and CrowdGroup models into
 * GroupSpec entries tagged with the CROWD realm. Null input returns null, and null names or
 * descriptions are left unset. The exception is mapWithLowercasing, which always reads the name
 * and stores it lowercased.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.model.group.Group;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class CrowdMapperImpl implements CrowdMapper {
    @Override
    public CrowdGroup map(Group group, Boolean existInArtifactory) {
        if (group == null) {
            return null;
        }

        CrowdGroup.CrowdGroupBuilder crowdGroup = CrowdGroup.builder();

        if (group.getName() != null) {
            crowdGroup.groupName(group.getName());
        }
        if (group.getDescription() != null) {
            crowdGroup.description(group.getDescription());
        }
        crowdGroup.existsInArtifactory(existInArtifactory);

        return crowdGroup.build();
    }

    @Override
    public CrowdGroup mapWithLowercasing(Group group, Boolean existInArtifactory) {
        if (group == null) {
            return null;
        }

        CrowdGroup.CrowdGroupBuilder crowdGroup = CrowdGroup.builder();

        if (group.getDescription() != null) {
            crowdGroup.description(group.getDescription());
        }
        crowdGroup.groupName(group.getName().toLowerCase());
        crowdGroup.existsInArtifactory(existInArtifactory);

        return crowdGroup.build();
    }

    @Override
    public GroupSpec toGroupSpec(CrowdGroup crowdGroup) {
        if (crowdGroup == null) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();

        if (crowdGroup.groupName() != null) {
            groupSpec.name(crowdGroup.groupName());
        }
        if (crowdGroup.description() != null) {
            groupSpec.description(crowdGroup.description());
        }
        groupSpec.realm(Realm.CROWD);

        return groupSpec.build();
    }
}

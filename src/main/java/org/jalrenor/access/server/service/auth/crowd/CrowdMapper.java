/*
 * MapStruct mapper, generated as a Spring bean, that turns Crowd groups into CrowdGroup views and
 * those views into GroupSpec entries for the CROWD realm. Unmapped target fields are ignored, and
 * null source values are checked before assignment.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.model.group.Group;

import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE, componentModel = "spring")
public interface CrowdMapper {

    @Mappings({
            @Mapping(target = "groupName", source = "name"),
            @Mapping(target = "existsInArtifactory", expression = "java(existInArtifactory)"),
    })
    CrowdGroup map(Group crowdGroup, @Context Boolean existInArtifactory);

    @Mappings({
            // Same as map, except that the name is lowercased using the JVM default locale.
            @Mapping(target = "groupName", expression = "java(group.getName().toLowerCase())"),
            @Mapping(target = "existsInArtifactory", expression = "java(existInArtifactory)"),})
    CrowdGroup mapWithLowercasing(Group group, @Context Boolean existInArtifactory);

    @Mappings({
            // The realm is fixed to CROWD for every group, whatever the source.
            @Mapping(target = "name", source = "groupName"),
            @Mapping(target = "realm", expression = "java(org.jalrenor.access.model.Realm.CROWD)"),
    })
    GroupSpec toGroupSpec(final CrowdGroup crowdGroup);
}

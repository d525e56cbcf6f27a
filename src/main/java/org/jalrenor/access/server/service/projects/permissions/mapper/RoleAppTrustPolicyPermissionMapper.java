/*
 * Describes how app trust policy role actions become generic Action values for
 * ResourceType.APPTRUST_POLICY. fromRoleAction gives the per-action translation, and the default
 * methods hand callers the handled action set and a bit mask built from it; the implementing
 * Spring component supplies fromRoleAction.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import java.util.BitSet;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.Mapper;
import org.mapstruct.MappingConstants;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface RoleAppTrustPolicyPermissionMapper extends RolePermissionMapper {

    /**
     * Interface fields are implicitly public static final, and Set.of yields an immutable set.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.READ_APPTRUST_POLICY,
            RoleActions.CREATE_APPTRUST_POLICY,
            RoleActions.DELETE_APPTRUST_POLICY);

    /**
     * Sets one bit at each action's getBitPosition; the combiner ORs partial sets when the stream
     * runs in parallel.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or
            );

    @Override
    @ValueMappings({
            // Any role action not listed here maps to null.
            @ValueMapping(source = "READ_APPTRUST_POLICY", target = "READ"),
            @ValueMapping(source = "CREATE_APPTRUST_POLICY", target = "DEPLOY"),
            @ValueMapping(source = "DELETE_APPTRUST_POLICY", target = "DELETE"),
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL),
    })
    Action fromRoleAction(RoleActions roleActions);

    @Override
    default ResourceType getResourceType() {
        return ResourceType.APPTRUST_POLICY;
    }

    @Override
    default BitSet getApplicableMask() {
        return APPLICABLE_MASK;
    }

    @Override
    default Set<RoleActions> getRoleActions(){
        return actions;
    }
}

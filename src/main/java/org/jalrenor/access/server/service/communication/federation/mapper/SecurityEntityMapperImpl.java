/*
 * Spring bean implementing the mapper by copying fields: each SecurityChange becomes a
 * FederationChange built through its builder. The entity type and change type are translated
 * constant by constant, and the timestamp and data are copied across. The list method applies the
 * single mapping to each element in order. Null inputs give null rather than an exception, while
 * an enum constant with no counterpart throws IllegalArgumentException.
 */
package org.jalrenor.access.server.service.communication.federation.mapper;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.stereotype.Component;

@Component
public class SecurityEntityMapperImpl implements SecurityEntityMapper {

    @Override
    public FederationChange securityChangeToFederationChange(SecurityChange securityChange) {
        // A null change maps to null, and map() then adds that null to its result list as is.
        if ( securityChange == null ) {
            return null;
        }

        FederationChange.FederationChangeBuilder federationChange = FederationChange.builder();

        federationChange.entityType( securityEntityTypeToFederationEntityType( securityChange.getEntityType() ) );
        federationChange.changeType( securityChangeTypeToFederationChangeType( securityChange.getChangeType() ) );
        federationChange.changeTimestamp( securityChange.getChangeTimestamp() );
        federationChange.data( securityChange.getData() );
        // The diffs are copied into a new ArrayList, so later changes to the source list don't
        // show in the built change; a null list leaves diffs unset on the builder.
        List<DataDiff<?>> list = securityChange.getDiffs();
        if ( list != null ) {
            federationChange.diffs( new ArrayList<DataDiff<?>>( list ) );
        }

        return federationChange.build();
    }

    @Override
    public List<FederationChange> map(List<SecurityChange> securityChangesList) {
        if ( securityChangesList == null ) {
            return null;
        }

        // Sized to the input so the list need not grow; order and size are kept, e.g. three
        // changes with one null give three entries, one of them null.
        List<FederationChange> list = new ArrayList<FederationChange>( securityChangesList.size() );
        for ( SecurityChange securityChange : securityChangesList ) {
            list.add( securityChangeToFederationChange( securityChange ) );
        }

        return list;
    }

    protected FederationEntityType securityEntityTypeToFederationEntityType(SecurityEntityType securityEntityType) {
        if ( securityEntityType == null ) {
            return null;
        }

        FederationEntityType federationEntityType;

        // Matches on the constant itself, not on its name string; any SecurityEntityType constant
        // outside these eleven cases reaches default and throws.
        switch ( securityEntityType ) {
            case configuration: federationEntityType = FederationEntityType.configuration;
            break;
            case users: federationEntityType = FederationEntityType.users;
            break;
            case groups: federationEntityType = FederationEntityType.groups;
            break;
            case permissions: federationEntityType = FederationEntityType.permissions;
            break;
            case tokens: federationEntityType = FederationEntityType.tokens;
            break;
            case environments: federationEntityType = FederationEntityType.environments;
            break;
            case roles: federationEntityType = FederationEntityType.roles;
            break;
            case projectUsers: federationEntityType = FederationEntityType.projectUsers;
            break;
            case projectGroups: federationEntityType = FederationEntityType.projectGroups;
            break;
            case projectResources: federationEntityType = FederationEntityType.projectResources;
            break;
            case projects: federationEntityType = FederationEntityType.projects;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + securityEntityType );
        }

        return federationEntityType;
    }

    protected FederationChangeType securityChangeTypeToFederationChangeType(SecurityChangeType securityChangeType) {
        if ( securityChangeType == null ) {
            return null;
        }

        FederationChangeType federationChangeType;

        // Only add, update and delete are translated; any other SecurityChangeType constant throws
        // here.
        switch ( securityChangeType ) {
            case add: federationChangeType = FederationChangeType.add;
            break;
            case update: federationChangeType = FederationChangeType.update;
            break;
            case delete: federationChangeType = FederationChangeType.delete;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + securityChangeType );
        }

        return federationChangeType;
    }
}

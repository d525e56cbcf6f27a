/*
 * Supplies groups for federation, paging through all groups by name and, when an adapter bean is
 * present, passing each group through it before it is sent.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.mapping.adapt.GroupProjectMembershipFederationAdapter;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupFederationProvider extends FederationEntityProviderBase<Group> {
    private final GroupStorageService groupStorageService;

    /**
     * Empty when no such adapter bean exists; adapt then returns the change as is.
     */
    private final Optional<GroupProjectMembershipFederationAdapter> adapter;

    @Autowired
    public GroupFederationProvider(GroupStorageService groupStorageService, Optional<GroupProjectMembershipFederationAdapter> adapter) {
        super(GroupImpl.class);
        this.groupStorageService = groupStorageService;
        this.adapter = adapter;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.groups;
    }

    @Override
    protected List<Group> getBatch(Group cursor, Long limit) {
        // The last group of the previous batch gives its name as the page marker for the storage
        // query.
        String name = cursor == null ? "" : cursor.getName();
        GroupsFilterSpec filter = GroupsFilterSpec.builder().name("*").build();
        return groupStorageService.findGroupsByFilter(filter, false, name, limit);
    }

    @Override
    public FederationChange adapt(FederationChange federationChange) {
        // ChangesIterator takes its cursor before calling adapt, so adapted data never becomes the
        // next page marker.
        FederationChange change = super.adapt(federationChange);
        return adapter.map(groupAdapter -> {
            // The cast holds because getBatch only yields Group data here; toBuilder keeps the
            // entity type, change type and other fields and replaces only the data.
            SecurityEntity securityEntity = groupAdapter.apply((Group) change.getData());
            return change.toBuilder().data(securityEntity).build();
        }).orElse(change);
    }
}

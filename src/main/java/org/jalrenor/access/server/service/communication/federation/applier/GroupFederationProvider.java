/*
 * Federation provider for groups, using the group name as the single key and the group's modified
 * time for comparisons. It has merges disabled and no enrichers or audit logging, so non-forced
 * updates always take the modified-time comparison path. Each storage hook maps onto one
 * GroupStorageService call, and baseline batches page through groups by name.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupFederationProvider extends FederationProviderBase<Group> {
    private final GroupStorageService groupStorageService;

    @Autowired
    public GroupFederationProvider(GroupStorageService groupStorageService,
                                   AccessInternalConfigurationService configurationService) {
        // With supportMerges false, the base never calls updateExistingWithMerge for groups.
        super(configurationService, Group.class,
                GroupImpl.class, Group::getName,
                Group::getModified, false,
                Collections.emptySet());
        this.groupStorageService = groupStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.groups;
    }

    @Override
    protected void deleteEntity(Group entity) {
        groupStorageService.deleteGroupByName(entity.getName());
    }

    @Override
    protected void createNotExisting(List<Group> notExistEntities, Map<String, Group> dbEntities) {
        // The incoming group's created and modified times are stored as given, so later timestamp
        // comparisons see the source's values.
        notExistEntities.forEach(group -> groupStorageService.createGroup(group, group.getCreated(), group.getModified()));
    }

    @Override
    protected List<Group> updateExistingWithMerge(List<DbEntityWithFederationChange<Group>> existEntities) {
        // An empty list reports no failures, and the base does not reach this method while merges
        // are disabled.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Group>> existEntities) {
        // Stores the incoming group with its own modified time; the stored copy in each element is
        // not consulted.
        existEntities.forEach(change -> groupStorageService.updateGroup(change.getEntity(), change.getEntity().getModified()));
    }

    @Override
    protected Collection<Group> findAll() {
        return groupStorageService.findAllGroups();
    }

    @Override
    protected Map<String, Group> findDbEntities(List<Group> entities) {
        // Keyed by name to match the key function, and Collectors.toMap throws
        // IllegalStateException if storage returns two groups with the same name.
        return groupStorageService.findGroupsByNames(entities.stream()
                        .map(Group::getName)
                        .toList())
                .stream().collect(Collectors.toMap(Group::getName, Function.identity()));
    }

    @Override
    protected Collection<Group> getBatch(Group cursor, Long limit, boolean descendingOrder) {
        // A null cursor is replaced by an empty name before the query.
        String name = cursor==null ? "" : cursor.getName();
        GroupsFilterSpec filter = GroupsFilterSpec.builder().name("*").build();
        return groupStorageService.findGroupsByFilter(filter, descendingOrder, name, limit);
    }
}

/*
 * Applies incoming federated group changes to local group storage through GroupStorageService.
 * Existing groups are looked up by name in one query, missing ones are created, existing ones are
 * updated, and deletes go by name. An incoming group that carries project membership is split into
 * a plain group plus its memberships before either write. The merge-update path returns an empty
 * list. Each create or update call reads the platform-federation flag from the system
 * configuration at that moment.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.SecurityGroupEventLogProvider;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.GroupWithProjectMembership;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class GroupFederationApplier extends FederationEntityApplierBase<Group> {

    private final GroupStorageService groupStorageService;
    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public GroupFederationApplier(GroupStorageService groupStorageService,
                                  AccessInternalConfigurationService configurationService,
                                  SecurityGroupEventLogProvider auditLogProvider,
                                  ApplicationEventPublisher eventPublisher) {
        // The key extractor is the group name, which matches the map keys that findDbEntities
        // builds.
        super(configurationService, Group.class, GroupImpl.class, Group::getName, Group::getModified, false, auditLogProvider);
        this.groupStorageService = groupStorageService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.groups;
    }

    @Override
    protected void deleteEntity(Group entity) {
        // Storage reports whether a group with that name was actually removed.
        boolean deleted = groupStorageService.deleteGroupByName(entity.getName());
        // The post-delete event is published only on a real removal, so deleting a name that is
        // already gone publishes nothing.
        if (deleted) {
            eventPublisher.publishEvent(new PostDeleteProcessEvent("groups", entity.getName()));
        }
    }

    @Override
    protected void createNotExisting(List<Group> notExistEntities, Map<String, Group> dbEntities) {
        notExistEntities.forEach(group -> {
            // A plain group is stored with no memberships. A GroupWithProjectMembership is
            // replaced by its toGroup() form, and its memberships are passed separately.
            Group baseGroup = group;
            List<ProjectMembershipModel> projectMemberships = Collections.emptyList();
            if (group instanceof GroupWithProjectMembership enrichedGroup) {
                baseGroup = enrichedGroup.toGroup();
                projectMemberships = enrichedGroup.getProjectMemberships();
            }
            // The created and modified timestamps come from the incoming group, so the local copy
            // keeps the values of the group it came from.
            groupStorageService.createGroupForFederation(baseGroup, baseGroup.getCreated(), baseGroup.getModified(),
                    projectMemberships, isPlatformFederationEnabled());
        });
    }

    @Override
    protected List<Group> updateExistingWithMerge(List<DbEntityWithFederationChange<Group>> existEntities) {
        // Groups never take the merge path here, so no group is reported back from it.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Group>> existEntities) {
        existEntities.forEach(change -> {
            Group incomingGroup = change.getEntity();
            List<ProjectMembershipModel> projectMemberships = Collections.emptyList();

            if (incomingGroup instanceof GroupWithProjectMembership enrichedGroup) {
                // Memberships are read from the enriched object before incomingGroup is reassigned
                // to its plain form, which has no membership accessor.
                projectMemberships = enrichedGroup.getProjectMemberships();
                incomingGroup = enrichedGroup.toGroup();
            }

            groupStorageService.updateGroupForFederation(incomingGroup, incomingGroup.getModified(), projectMemberships, isPlatformFederationEnabled());
        });
    }

    @Override
    protected Map<String, Group> findDbEntities(List<Group> entities) {
        // All incoming names go to storage in a single lookup. Collectors.toMap throws
        // IllegalStateException if two returned groups share a name.
        return groupStorageService.findGroupsByNames(entities.stream().map(Group::getName).toList())
                .stream()
                .collect(Collectors.toMap(Group::getName, Function.identity()));
    }

    private boolean isPlatformFederationEnabled() {
        SystemConfiguration systemConfig = configurationService.getSystemConfiguration();
        // A missing system configuration counts as disabled instead of failing the whole create or
        // update.
        return systemConfig != null && systemConfig.isPlatformFederationEnabled();
    }
}

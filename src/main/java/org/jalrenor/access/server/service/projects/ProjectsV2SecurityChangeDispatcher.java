/*
 * Turns upserts and removals of security entities into SecurityChanges events published through
 * Spring. The upsert path matches each new entity to the old one with the same name, using the
 * caller's name extractor. It uses that match to choose add or update and to compute a diff. The
 * removal path emits delete changes. notifyOnSecurityChange checks whether the type is enabled for
 * one project and then routes a single entity into one of these paths. That path checks the type
 * again on its own, so both checks must pass.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.util.DiffUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProjectsV2SecurityChangeDispatcher<T extends SecurityEntity> {
    private final ApplicationEventPublisher publisher;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public ProjectsV2SecurityChangeDispatcher(ApplicationEventPublisher publisher, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.publisher = publisher;
        this.enabledEntities = enabledEntities;
    }

    public void notifyOnUpsertedEntities(
            SecurityEntityType type,
            List<T> oldEntities,
            List<T> newEntities,
            Function<T, String> nameExtractor) {

        // Only the entity type is checked here, with no project key.
        boolean isEnabled = enabledEntities.isEnabled(type);
        log.debug("ProjectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities: type={}, isEnabled={}, oldEntities.size()={}, newEntities.size()={}", type, isEnabled, oldEntities != null ? oldEntities.size() : 0, newEntities != null ? newEntities.size() : 0);

        if (!isEnabled) {
            log.debug("Security entity type {} is not enabled, skipping security change notification", type);
            return;
        }

        // A null old list is treated as empty, so every new entity is recorded as an add.
        if (oldEntities == null) {
            oldEntities = Lists.newArrayList();
        }
        // Null old entries are skipped. Two old entities with the same name make toMap throw
        // IllegalStateException.
        Map<String, T> nameToOldModel = oldEntities.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(nameExtractor, Function.identity()));

        List<SecurityChange> securityChangesList = Lists.newArrayList();

        // newEntities must not be null. For example, old [a] and new [a, b] give an update for a,
        // carrying its old model, and an add for b, with a null old model.
        newEntities.forEach(entity -> {
            T oldEntity = nameToOldModel.get(nameExtractor.apply(entity));
            SecurityChangeType changeType = oldEntity == null ? SecurityChangeType.add : SecurityChangeType.update;
            SecurityChange securityChange = new SecurityChange(type, changeType, oldEntity, entity, DiffUtils.getDataDiff(oldEntity, entity));
            securityChangesList.add(securityChange);
            log.debug("Created SecurityChange: type={}, changeType={}, entity={}", type, changeType, entity != null ? nameExtractor.apply(entity) : "null");
        });

        log.debug("Publishing SecurityChanges event with {} changes for type {}", securityChangesList.size(), type);
        // The event is published even when newEntities is empty and the change list is empty.
        publisher.publishEvent(new SecurityChanges(securityChangesList));
    }

    public void notifyOnRemovedEntities(SecurityEntityType type, List<T> entities) {
        if (!enabledEntities.isEnabled(type)) {
            log.debug("Security entity type {} is not enabled, skipping security change notification", type);
            return;
        }
        List<SecurityChange> securityChangesList = entities.stream()
                .map(entity -> new SecurityChange(type, SecurityChangeType.delete, entity, entity, DiffUtils.getDataDiff(entity, null)))
                .toList();
        publisher.publishEvent(new SecurityChanges(securityChangesList));
    }

    public void notifyOnSecurityChange(
            SecurityEntityType type,
            SecurityChangeType changeType,
            T oldModel,
            T newModel,
            String projectKey,
            Function<T, String> nameExtractor) {

        // This per-project check comes first, and the called method then repeats a type-only
        // check.
        if (!enabledEntities.isEnabled(type, projectKey)) {
            log.debug("Security entity type {} is not enabled for project `{}`, skipping security change notification", type, projectKey);
            return;
        }

        if (changeType == SecurityChangeType.delete) {
            // List.of throws NullPointerException if oldModel is null.
            notifyOnRemovedEntities(type, List.of(oldModel));
        } else {
            // A null oldModel becomes an empty old list, so the entity is recorded as an add; a
            // null newModel makes List.of throw.
            notifyOnUpsertedEntities(
                    type,
                    oldModel == null ? List.of() : List.of(oldModel),
                    List.of(newModel),
                    nameExtractor
            );
        }
    }
}

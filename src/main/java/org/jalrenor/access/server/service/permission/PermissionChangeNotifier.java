package org.jalrenor.access.server.service.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Generated;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.v2.permission.PermissionNameMapper;
import org.jalrenor.access.server.service.converter.permission.LegacyPermissionConverterImpl;
import org.jalrenor.access.server.service.db.PermissionsLegacinatorStorage;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class PermissionChangeNotifier {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(PermissionChangeNotifier.class);
    private final ApplicationEventPublisher eventPublisher;
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final AuditLogHelperService auditLogHelperService;
    private final PermissionsLegacinatorStorage permissionsLegacinatorStorage;
    private final LegacyPermissionConverterImpl permissionConverter;
    private final PermissionImpl emptyPerm;

    public PermissionChangeNotifier(
            ApplicationEventPublisher eventPublisher,
            AuditLogHelperService auditLogHelperService,
            PermissionsLegacinatorStorage permissionsLegacinatorStorage,
            LegacyPermissionConverterImpl permissionConverter) {
        this.eventPublisher = eventPublisher;
        this.auditLogHelperService = auditLogHelperService;
        this.permissionsLegacinatorStorage = permissionsLegacinatorStorage;
        this.permissionConverter = permissionConverter;
        this.emptyPerm = auditLogHelperService.getEmptyPerm();
    }

    public void notifyOnChange(Permission oldEntity, Permission entity, SecurityChangeType changeType, boolean internalOnly) {
        notifyOnChangesOnce(List.of(new PermissionChange(oldEntity, entity, changeType)), internalOnly);
    }

    public void notifyOnChangesOnce(List<PermissionChange> changes, boolean internalOnly) {
        if (changes == null || changes.isEmpty()) {
            return;
        }

        List<PermissionNameMapper> mapperForChangedPerms = getMapperForChangedPerms(changes);

        List<PermissionChange> permissionChangesWithRevisedNames = new ArrayList<>();

        for (PermissionChange change : changes) {
            if (change.entity() == null || change.oldEntity() == null) {
                log.warn("Cannot notify on permission event for null entities, entity {}, old entity {}",
                        change.entity(), change.oldEntity());
                continue;
            }
            Permission entity = reviseLegacyPermissionNameIfNeeded(change.entity(), mapperForChangedPerms);
            Permission oldEntity = reviseLegacyPermissionNameIfNeeded(change.oldEntity(), mapperForChangedPerms);
            permissionChangesWithRevisedNames.add(new PermissionChange(oldEntity, entity, change.type()));
        }

        deleteEntriesFromMapper(permissionChangesWithRevisedNames);

        List<SecurityChange> securityChangeList = permissionChangesWithRevisedNames
                .stream()
                .map(p -> new SecurityChange(
                        SecurityEntityType.permissions,
                        p.type(),
                        p.oldEntity(),
                        p.type().equals(SecurityChangeType.delete) ? p.oldEntity() : p.entity(),
                        getDiffs(p.oldEntity(), p.entity())))
                .toList();
        if (securityChangeList.isEmpty()) {
            return;
        }
        eventPublisher.publishEvent(new SecurityChanges(securityChangeList, internalOnly));
    }

    private void deleteEntriesFromMapper(List<PermissionChange> updatedPermissionsChanges) {
        // perform deletions if needed
        Set<String> deletedPermissionsV1Names = updatedPermissionsChanges.stream()
                .filter(p -> p.type().equals(SecurityChangeType.delete))
                .filter(p -> p.entity() != null)
                .filter(p -> !p.entity().equals(emptyPerm))
                .map(p -> p.entity().getName())
                .collect(Collectors.toSet());
        deletedPermissionsV1Names.addAll(updatedPermissionsChanges.stream()
                .filter(p -> p.type().equals(SecurityChangeType.delete))
                .filter(p -> p.oldEntity() != null)
                .filter(p -> !p.oldEntity().equals(emptyPerm))
                .map(p -> p.oldEntity().getName())
                .collect(Collectors.toSet()));

        if (!deletedPermissionsV1Names.isEmpty()) {
            permissionsLegacinatorStorage.deletePermissionMapperByIdentifiersV1(deletedPermissionsV1Names.stream().toList());
        }
    }

    @Nonnull
    private List<PermissionNameMapper> getMapperForChangedPerms(List<PermissionChange> changes) {
        Set<String> v2NamesChangesList = changes.stream()
                .filter(p -> p.entity() != null)
                .filter(p -> !p.entity().equals(emptyPerm))
                .filter(p -> Strings.isNotBlank(p.entity().getDisplayName()))
                .map(c -> c.entity().getDisplayName())
                .collect(Collectors.toSet());
        v2NamesChangesList.addAll(changes.stream()
                .filter(p -> p.oldEntity() != null)
                .filter(p -> !p.oldEntity().equals(emptyPerm))
                .filter(p -> Strings.isNotBlank(p.oldEntity().getDisplayName()))
                .map(c -> c.oldEntity().getDisplayName())
                .collect(Collectors.toSet()));

        return permissionsLegacinatorStorage.findByNamesV2(v2NamesChangesList);
    }

    private Permission reviseLegacyPermissionNameIfNeeded(Permission curPermission, List<PermissionNameMapper> mappedPerms) {
        if (curPermission == null || curPermission.equals(emptyPerm)) {
            return curPermission;
        }
        String v2Name = curPermission.getDisplayName();
        Optional<String> convertedResourceType = permissionConverter.resourceTypeFromLegacy(curPermission.getResourceType());
        if (convertedResourceType.isEmpty()) {
            return curPermission;
        }
        String v2ResourceType = convertedResourceType.get();
        Optional<String> v1Name = findV1NameFromMapper(v2Name, v2ResourceType, mappedPerms);

        if (v1Name.isEmpty()) {
            return curPermission;
        }
        return PermissionImpl.buildFrom(curPermission).name(v1Name.get()).build();
    }

    private Optional<String> findV1NameFromMapper(String nameV2, String resourceTypeV2, List<PermissionNameMapper> mappedPerms) {
        Optional<PermissionNameMapper> foundMapper = mappedPerms.stream()
                .filter(p -> p.getNameV2().equalsIgnoreCase(nameV2) && p.getResourceTypeV2().equalsIgnoreCase(resourceTypeV2))
                .findFirst();
        return foundMapper.map(PermissionNameMapper::getNameIdentifierV1);
    }

    public record PermissionChange(
            Permission oldEntity,
            Permission entity,
            SecurityChangeType type) {
    }

    public void projectsNotifyOnChanges(Collection<Permission> removed, Collection<Permission> upsert) {
        Map<String, Permission> removedMap = removed.stream().collect(Collectors.toMap(Permission::getName, Function.identity()));
        Map<String, Permission> upsertedMap = upsert.stream().collect(Collectors.toMap(Permission::getName, Function.identity()));

        SecurityChanges.SecurityChangesBuilder builder = SecurityChanges.builder().internalOnly(true);
        addUpsertChanges(removedMap, upsertedMap, builder);
        addRemovedChanges(removedMap, upsertedMap, builder);

        eventPublisher.publishEvent(builder.build());
    }

    private void addRemovedChanges(Map<String, Permission> removedMap, Map<String, Permission> upsertedMap, SecurityChanges.SecurityChangesBuilder builder) {
        removedMap.entrySet().stream()
                .filter(e -> !upsertedMap.containsKey(e.getKey()))
                .map(Map.Entry::getValue)
                .map(oldData -> new SecurityChange(
                        SecurityEntityType.permissions,
                        SecurityChangeType.delete,
                        oldData,
                        oldData,
                        getDiffs(oldData, auditLogHelperService.getEmptyPerm())))
                .forEach(builder::change);
    }

    private void addUpsertChanges(Map<String, Permission> removedMap, Map<String, Permission> upsertedMap, SecurityChanges.SecurityChangesBuilder builder) {
        upsertedMap.entrySet().stream()
                .map(entry -> {
                    String key = entry.getKey();
                    Permission oldEntity = removedMap.getOrDefault(key, auditLogHelperService.getEmptyPerm());
                    Permission newEntity = entry.getValue();
                    return new SecurityChange(
                            SecurityEntityType.permissions,
                            removedMap.containsKey(key) ? SecurityChangeType.update : SecurityChangeType.add,
                            oldEntity,
                            newEntity,
                            getDiffs(oldEntity, newEntity));
                })
                .forEach(builder::change);
    }

    private List<DataDiff<?>> getDiffs(Permission oldEntity, Permission entity) {
        if (oldEntity != null && entity != null) {
            return DiffMerger.diffToDataDiff(diffFunctions.diffFor(PermissionImpl.class,
                            BuilderUtils.castTo(oldEntity, PermissionImpl.class),
                            BuilderUtils.castTo(entity, PermissionImpl.class))
                    .getDiffs());
        }

        return null;
    }
}

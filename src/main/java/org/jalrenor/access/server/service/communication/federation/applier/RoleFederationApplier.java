package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;

import org.jalrenor.access.server.audit.security.providers.ProjectRoleEventLogProvider;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class RoleFederationApplier extends BaseProjectFederationApplier<RoleModel> {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(RoleFederationApplier.class);
    private final static String KEY_SEPARATOR = ":";

    private final RolesStorageService rolesStorageService;

    @Autowired
    public RoleFederationApplier(AccessInternalConfigurationService configurationService,
                                 RolesStorageService rolesStorageService,
                                 ProjectRoleEventLogProvider auditLogProvider,
                                 ApplicationEventPublisher eventPublisher) {
        super(configurationService, RoleModel.class, RoleModel.class, null,
                RoleModel::getModified,
                false,
                auditLogProvider,
                eventPublisher);
        this.rolesStorageService = rolesStorageService;

        setKey(role -> {
            if (isGlobalRole(role)) {
                return List.of(role.getName());
            }
            return List.of(role.getProjectKey() + KEY_SEPARATOR + role.getName());
        });
    }
    
    @Override
    protected boolean isBootstrapEntity(RoleModel role) {
        return BootstrapEntityPredicate.isBootstrapRole(role);
    }

    @Override
    protected ProjectEntityType getProjectEntityType() { return ProjectEntityType.ROLE; }

    @Override
    protected String extractProjectKey(RoleModel entity) {
        return entity.getProjectKey(); // Can be null for global roles
    }

    @Override
    protected Set<String> extractEntityNames(RoleModel entity) {
        return Set.of(entity.getName());
    }

    private boolean isGlobalRole(RoleModel role) {
        String projectKey = role.getProjectKey();
        return projectKey == null || "default".equals(projectKey);
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.roles;
    }

    @Override
    protected void deleteEntity(RoleModel entity) {
        boolean isGlobal = isGlobalRole(entity);
        if (isGlobal) {
            rolesStorageService.deleteGlobal(entity.getName());
        } else {
            rolesStorageService.delete(entity.getName(), entity.getProjectKey());
        }
    }

    @Override
    protected void createNotExisting(List<RoleModel> notExistEntities, Map<String, RoleModel> dbEntities) {
        notExistEntities.forEach(role -> {
            log.debug("createNotExisting - Creating role: name={}, projectKey={}, created={}, modified={}",
                    role.getName(), role.getProjectKey(), role.getCreated(), role.getModified());
            
            String projectKey = isGlobalRole(role) ? "default" : role.getProjectKey();
            RoleModel created = rolesStorageService.createFederated(role, projectKey);
            
            log.debug("createNotExisting - Created role: name={}, projectKey={}, created={}, modified={}",
                    created.getName(), created.getProjectKey(), created.getCreated(), created.getModified());
        });
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<RoleModel>> existEntities) {
        existEntities.forEach(entity -> {
            RoleModel role = entity.getEntity();
            RoleModel dbRole = entity.getDbEntity();
            long changeTimestamp = entity.getChange().getChangeTimestamp();
            
            
            log.debug("updateExisting - BEFORE update: role name={}, incoming modified={}, db modified={}, changeTimestamp={}",
                    role.getName(), role.getModified(), dbRole.getModified(), changeTimestamp);
            
            RoleModel roleWithTimestamp = role.toBuilder()
                    .modified(changeTimestamp)
                    .build();

            if (isGlobalRole(roleWithTimestamp)) {
                RoleModel normalizedRole = roleWithTimestamp.getProjectKey() == null
                        ? roleWithTimestamp.toBuilder().projectKey("default").build()
                        : roleWithTimestamp;
                RoleModel updated = rolesStorageService.updateGlobal(normalizedRole);
                log.debug("updateExisting - AFTER updateGlobal: role name={}, updated modified={}",
                        updated.getName(), updated.getModified());
            } else {
                RoleModel updated = rolesStorageService.update(roleWithTimestamp, roleWithTimestamp.getProjectKey());
                log.debug("updateExisting - AFTER update: role name={}, projectKey={}, updated modified={}",
                        updated.getName(), updated.getProjectKey(), updated.getModified());
            }
        });
    }

    @Override
    protected List<RoleModel> updateExistingWithMerge(List<DbEntityWithFederationChange<RoleModel>> existEntities) {
        return Collections.emptyList();
    }

    @Override
    protected Map<String, RoleModel> findDbEntities(List<RoleModel> entities) {
        Map<String, RoleModel> result = new HashMap<>();
        
        if (entities.isEmpty()) {
            return result;
        }
        
        Map<String, List<RoleModel>> rolesByProject = entities.stream()
                .collect(Collectors.groupingBy(
                        role -> Objects.requireNonNullElse(role.getProjectKey(), "default")
                ));
        
        for (Map.Entry<String, List<RoleModel>> entry : rolesByProject.entrySet()) {
            String projectKey = entry.getKey();
            List<String> roleNames = entry.getValue().stream()
                    .map(RoleModel::getName)
                    .distinct()
                    .toList();
            
            List<RoleModel> allProjectRoles = rolesStorageService.findAllByProjectKey(projectKey, false);
            
            for (RoleModel role : allProjectRoles) {
                if (roleNames.contains(role.getName())) {
                    String key = isGlobalRole(role) 
                            ? role.getName() 
                            : role.getProjectKey() + KEY_SEPARATOR + role.getName();
                    result.put(key, role);
                }
            }
        }
        
        return result;
    }
}

/*
 * Validates a new project before it is created, throwing at the first failed check. It checks the
 * project count against the allowed maximum, then the name and key, then the storage quota against
 * the configured minimum. Last, it checks that every referenced user and group exists. The count
 * check runs first, so a project at the limit is rejected whatever its other fields hold. The
 * maximum is the larger of the license limit and the "projects" entitlement. User names are
 * lowercased before lookup, while group names are looked up exactly as given.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class ProjectValidator {
    private final LegacyLicenseService licenseService;
    private final InternalConfigurationServicePool configurationServicePool;
    private final JFConnectEntitlementsService entitlementsService;
    private final UserCachingRepo userCachingRepo;
    private final GroupCachingRepo groupCachingRepo;

    public ProjectValidator(LegacyLicenseService licenseService, InternalConfigurationServicePool configurationServicePool,
                            JFConnectEntitlementsService entitlementsService, UserCachingRepo userCachingRepo,
                            GroupCachingRepo groupCachingRepo) {
        this.licenseService = licenseService;
        this.configurationServicePool = configurationServicePool;
        this.entitlementsService = entitlementsService;
        this.userCachingRepo = userCachingRepo;
        this.groupCachingRepo = groupCachingRepo;
    }

    /**
     * currentProjectsCount must be the number of projects that exist before this one is added,
     * because the limit check compares it with >=.
     */
    public void validateProjectCreation(ProjectEntity projectEntity, long currentProjectsCount) {
        // Enforce max number of projects
        assertProjectCreationEntitlement(currentProjectsCount);

        ProjectUtils.validateProjectName(projectEntity.getName());

        ProjectUtils.validateProjectKey(projectEntity.getProjectKey());

        // The minimum quota is read from the internal configuration at call time rather than held
        // in a field.
        ProjectUtils.validateStorageQuota(projectEntity.getStorageQuota(), configurationServicePool.getInternalConfigurationService()
                .getConfiguration().getProject().getMinStorageQuotaBytes());

        // Only the keys of the users and groups maps, the names, are checked here. The map values
        // are not inspected.
        validateUsers(projectEntity.getUsers().keySet());

        validateGroups(projectEntity.getGroups().keySet());
    }

    private void assertProjectCreationEntitlement(long projectUsed) {
        // Enforce max number of projects
        long maxNumberOfProjects = getMaxNumberOfProjects();
        log.debug("User has {} projects out of {} allowed", projectUsed, maxNumberOfProjects);
        // With a maximum of 10, a count of 9 lets the tenth project be created, while a count of
        // 10 throws ResourceExhaustedException.
        if (projectUsed >= maxNumberOfProjects) {
            throw new ResourceExhaustedException("Cannot create project, Max number of projects is reached.");
        }
    }

    private long getMaxNumberOfProjects() {
        long defaultLimit = licenseService.getMaxNumberOfProject();
        Optional<Long> entitlement = entitlementsService.getEntitlementLimit("projects");

        log.debug("Entitlement limit is {}, default limit is {}", entitlement, defaultLimit);
        // Take the higher out of license vs entitlement
        return entitlement
                .filter(entitledLimit -> entitledLimit > defaultLimit)
                .orElse(defaultLimit);
    }

    public void validateUsers(Set<String> users) {
        // Lowercasing makes the lookup case-insensitive. As a result, "Bob" and "bob" collapse
        // into one entry, and any names reported as missing appear in lowercase.
        Set<String> fixedUsers = users.stream().map(String::toLowerCase).collect(Collectors.toSet());
        // The repository returns a value for each requested name. Names whose value is empty are
        // the ones that could not be resolved to an id.
        Set<String> invalidUsers = userCachingRepo.getUserIdsByNames(fixedUsers).entrySet().stream()
                .filter(e -> e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(invalidUsers)) {
            // Every unresolved name is reported in one exception, for example "Could not find
            // users: [bob, carol]", rather than failing on the first.
            throw new NotFoundException(String.format("Could not find %s: %s", "users", invalidUsers));
        }
    }

    public void validateGroups(Set<String> groups) {
        // Group names are not lowercased, so a group matches only with the exact name held by the
        // repository.
        Set<String> invalidGroups = groupCachingRepo.getGroupIdsByNames(groups).entrySet().stream()
                .filter(e -> e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(invalidGroups)) {
            throw new NotFoundException(String.format("Could not find %s: %s", "groups", invalidGroups));
        }
    }
}

/*
 * Static helpers for project administration: they translate project-admin privilege flags between
 * entity booleans, REST models, bit sets and long masks, validate project keys, names, storage
 * quotas and resource assignments, and produce copies of projects or role lists with whole groups
 * of role actions stripped out. The validation methods return nothing and signal failure by
 * throwing, mostly IllegalArgumentException, with AlreadyExistsException or
 * ProjectConflictException for clashes, so callers run them before persisting. The resource checks
 * form a pipeline: validateResources, or its V2 variant, runs type, environment, prefix and
 * cross-project checks in turn. validateRepository guards moves and deletes of the built-in
 * per-project info repositories. The disable* methods rebuild entities through their builders, and
 * their bit-set edits work on copies of each environment role's actions; the only shared state is
 * a set of static final constants.
 */
package org.jalrenor.access.server.service.projects;

import com.fasterxml.jackson.core.Version;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ProjectConflictException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.validator.NameValidator;
import org.springframework.util.CollectionUtils;

/**
 * Utility class to provide methods for Project-related business logic.
 */
@UtilityClass
@Slf4j
@SuppressWarnings("java:S2956")
public class ProjectUtils {

    /**
     * Reserved names, compared case-insensitively by validateProjectName, so "Global" or "DEFAULT"
     * is rejected as well.
     */
    private static final List<String> reservedProjectNames = List.of("artifactory", "global", "default");

    /**
     * Keys rejected by validateProjectKey regardless of case; that check runs before the pattern
     * check, so "ALL_PROJECTS" gets the reserved-key message rather than the pattern message.
     */
    private static final List<String> reservedProjectKeys = List.of("all_projects");
    /**
     * Immutable map built with Map.of, so put or remove on it throws
     * UnsupportedOperationException; all three entries hold the string "true".
     */
    public static final Map<String, String> securityAdminCustomData = Map.of(
            "policy_manager", "true",
            "reports_manager", "true",
            "watch_manager", "true"
    );
    /**
     * Anchored pattern: a lowercase letter followed by any mix of lowercase letters, digits and
     * hyphens. For example "proj-1" matches, while "1proj", "Proj" and "my_proj" do not; length is
     * checked separately against the min and max constants.
     */
    private static final Pattern projectKeyPattern = Pattern.compile("^[a-z][a-z0-9\\-]*$");
    /**
     * Capturing group 1 is the part between "projects." and ".configuration"; the group is greedy,
     * so "projects.a.b.configuration" yields "a.b". The dots are escaped, so they match only a
     * literal dot.
     */
    public static final Pattern PROJECTS_CONF_KEY_MATCHER = Pattern.compile("projects\\.(.+)\\.configuration");
    /**
     * Inclusive bounds applied by validateProjectKey: keys of 2 through 32 characters pass, so "a"
     * and a 33-character key are rejected.
     */
    public static final int MAX_PROJECT_KEY_LENGTH = 32;
    public static final int MIN_PROJECT_KEY_LENGTH = 2;

    /**
     * @param model AdminPrivileges rest model
     * @return bit-set mask as a Base64 string, based on input model
     */
    public static String getProjectAdminRoleManageBitSetActions(AdminPrivileges model) {
        // Starts empty; each Boolean flag that is exactly TRUE sets one bit, while null and FALSE
        // both leave it clear, so an all-null model yields an empty bit set. The casts narrow each
        // bit position to the int index BitSet requires.
        BitSet bitSet = new BitSet();
        if (Boolean.TRUE.equals(model.canManageMembers())) {
            bitSet.set((int) RoleActions.MANAGE_MEMBERS.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canManageResources())) {
            bitSet.set((int) RoleActions.MANAGE_RESOURCES.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canIndexResources())) {
            bitSet.set((int) RoleActions.TRIGGER_SECURITY.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.manageRemoteRepository())) {
            bitSet.set((int) RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canCreateRemoteRepository())) {
            bitSet.set((int) RoleActions.CREATE_REMOTE_REPO.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canDeleteRemoteRepository())) {
            bitSet.set((int) RoleActions.DELETE_REMOTE_REPO.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canCreateLocalRepository())) {
            bitSet.set((int) RoleActions.CREATE_LOCAL_REPO.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canDeleteLocalRepository())) {
            bitSet.set((int) RoleActions.DELETE_LOCAL_REPO.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canCreateVirtualRepository())) {
            bitSet.set((int) RoleActions.CREATE_VIRTUAL_REPO.getBitPosition());
        }
        if (Boolean.TRUE.equals(model.canDeleteVirtualRepository())) {
            bitSet.set((int) RoleActions.DELETE_VIRTUAL_REPO.getBitPosition());
        }
        // Encoding is delegated to BitSetUtils; the ten flags here are the same ten that
        // getProjectAdminRoleManageBitSet reads from the entity and populateAdminFlagsBasedOnMask
        // writes back.
        return BitSetUtils.toBase64String(bitSet);
    }


    /**
     * @param projectEntity Project Entity DB object
     * @return Bit-set mask based on input project definition
     */
    public static BitSet getProjectAdminRoleManageBitSet(ProjectEntity projectEntity) {
        // Entity counterpart of getProjectAdminRoleManageBitSetActions; the raw BitSet is returned
        // rather than an encoded string. Passing the result to populateAdminFlagsBasedOnMask
        // restores the same ten flags on a project.
        BitSet bitSet = new BitSet();
        if (projectEntity.isProjectAdminCanManageMembers()) {
            bitSet.set((int) RoleActions.MANAGE_MEMBERS.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanManageResources()) {
            bitSet.set((int) RoleActions.MANAGE_RESOURCES.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanIndexResources()) {
            bitSet.set((int) RoleActions.TRIGGER_SECURITY.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanManageRemoteRepository()) {
            bitSet.set((int) RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanCreateRemoteRepository()) {
            bitSet.set((int) RoleActions.CREATE_REMOTE_REPO.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanDeleteRemoteRepository()) {
            bitSet.set((int) RoleActions.DELETE_REMOTE_REPO.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanCreateLocalRepository()) {
            bitSet.set((int) RoleActions.CREATE_LOCAL_REPO.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanDeleteLocalRepository()) {
            bitSet.set((int) RoleActions.DELETE_LOCAL_REPO.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanCreateVirtualRepository()) {
            bitSet.set((int) RoleActions.CREATE_VIRTUAL_REPO.getBitPosition());
        }
        if (projectEntity.isProjectAdminCanDeleteVirtualRepository()) {
            bitSet.set((int) RoleActions.DELETE_VIRTUAL_REPO.getBitPosition());
        }
        return bitSet;
    }

    /**
     * @return bit-set mask representing all supported admin privileges
     */
    public static BitSet getProjectAdminManageBitSetMaskForDefaultProject() {
        // Sets all ten admin bits unconditionally, the same positions the flag-based builders can
        // set; passed to populateAdminFlagsBasedOnMask, it turns every project-admin flag on.
        BitSet bitSet = new BitSet();
        bitSet.set((int) RoleActions.MANAGE_MEMBERS.getBitPosition());
        bitSet.set((int) RoleActions.MANAGE_RESOURCES.getBitPosition());
        bitSet.set((int) RoleActions.TRIGGER_SECURITY.getBitPosition());
        bitSet.set((int) RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition());
        bitSet.set((int) RoleActions.CREATE_REMOTE_REPO.getBitPosition());
        bitSet.set((int) RoleActions.DELETE_REMOTE_REPO.getBitPosition());
        bitSet.set((int) RoleActions.CREATE_LOCAL_REPO.getBitPosition());
        bitSet.set((int) RoleActions.DELETE_LOCAL_REPO.getBitPosition());
        bitSet.set((int) RoleActions.CREATE_VIRTUAL_REPO.getBitPosition());
        bitSet.set((int) RoleActions.DELETE_VIRTUAL_REPO.getBitPosition());
        return bitSet;
    }

    /**
     * Normalizes a project name by removing leading/trailing whitespace and converting to lowercase.
     * If the input is null, returns the input unchanged.
     *
     * @param name The project name to be sanitized.
     * @return The sanitized project name.
     */
    public static String sanitizeProjectName(String name) {
        // Example: "  Team Alpha " becomes "team alpha"; inner spaces stay. A null name makes the
        // Optional empty, and orElse hands back that same null. strip removes Unicode whitespace
        // as well as ASCII spaces, and toLowerCase uses the default locale.
        return Optional.ofNullable(name).map(String::strip).map(String::toLowerCase).orElse(name);
    }

    public static String buildRepoName(String projectKey) {
        // Naming convention used by validateNoBuildRepo: key "proj" gives "proj-build-info". The
        // key is not validated here; a null key yields "null-build-info".
        return String.format("%s-build-info", projectKey);
    }

    public static String pipeInfoRepoName(String projectKey) {
        // For key "proj" this yields "proj-pipe-info", the name validateNoPipeRepo guards.
        return String.format("%s-pipe-info", projectKey);
    }

    public static String releaseBundleRepoName(String projectKey) {
        // Key "proj" gives "proj-release-bundles"; validateNoReleaseBundlerRepo checks this name
        // and the v2 name.
        return String.format("%s-release-bundles", projectKey);
    }

    public static String applicationVersionsRepoName(String projectKey) {
        // Key "proj" gives "proj-application-versions", the name validateNoApplicationVersionsRepo
        // guards.
        return String.format("%s-application-versions", projectKey);
    }

    public static String releaseBundleV2RepoName(String projectKey) {
        // Key "proj" gives "proj-release-bundles-v2".
        return String.format("%s-release-bundles-v2", projectKey);
    }

    static void validateResources(
            String projectKey,
            Map<String, String> allowedEnvironments,
            Map<String, String> globalEnvironments,
            Collection<ProjectEntity> otherProjects,
            Map<String, ProjectResourcesEntity> currResources,
            Map<String, ProjectResourcesEntity> resources,
            boolean allowFlexiblePrefix
    ) {
        // Checks run in a fixed order and the first failure throws: resource types, then
        // environments, then name prefixes unless flexible prefixes are allowed, and finally
        // uniqueness against otherProjects. Nothing is returned; success means no exception was
        // thrown.
        validateResourcesTypes(resources);
        validateResourcesEnvironments(projectKey, allowedEnvironments, globalEnvironments, resources);
        if (!allowFlexiblePrefix) {
            validateResourcesPrefix(projectKey, currResources, resources);
        }
        // Runs last, so a payload with an unknown type or a bad environment is reported for that
        // problem before any cross-project conflict.
        validateNonExistingResources(otherProjects, resources);
    }

    static void validateResourcesV2(
            String projectKey,
            Map<String, String> allowedEnvironments,
            Map<String, String> globalEnvironments,
            Map<String, ProjectResourcesEntity> currResources,
            Map<String, ProjectResourcesEntity> resources,
            boolean allowFlexiblePrefix
    ) {
        // Same sequence as validateResources without the cross-project uniqueness check, so names
        // already used by other projects are not rejected here.
        validateResourcesTypes(resources);
        validateResourcesEnvironments(projectKey, allowedEnvironments, globalEnvironments, resources);
        if (!allowFlexiblePrefix) {
            validateResourcesPrefix(projectKey, currResources, resources);
        }
    }

    private static void validateNonExistingResources(
            Collection<ProjectEntity> otherProjects,
            Map<String, ProjectResourcesEntity> resources
    ) {
        // Flattens the other projects' resource maps into (type, entry) pairs, keeps only the
        // types present in the incoming request and groups them by type. Example: incoming types
        // {repo}; project A has repo and build entries, so the result holds only repo mapped to
        // A's repo entry. Projects with a null resource map are skipped. No project key is
        // compared, so every project passed in counts as another project.
        Map<String, List<Map.Entry<String, ProjectResourcesEntity>>> resourcesForType = otherProjects.stream()
                .map(ProjectEntity::getResources)
                .filter(Objects::nonNull)
                .flatMap(map -> map.entrySet().stream())
                .filter(e -> resources.containsKey(e.getKey()))
                .collect(Collectors.groupingBy(Map.Entry::getKey));

        // For each incoming type, collect every resource name other projects hold under that type
        // and keep the incoming names found among them. Example: incoming repo {"p-a", "p-b"} and
        // another project holding repo {"p-b"} give {"p-b"}.
        Set<String> conflictingResources = resources.entrySet().stream()
                .flatMap(e -> {
                    Set<String> existingResourceNames = resourcesForType
                            .getOrDefault(e.getKey(), Collections.emptyList()).stream()
                            .map(Map.Entry::getValue)
                            .filter(Objects::nonNull)
                            .map(ProjectResourcesEntity::getResources)
                            .filter(Predicate.not(CollectionUtils::isEmpty))
                            .map(Map::keySet)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());

                    // A null or empty incoming type entry contributes no names and therefore no
                    // conflicts.
                    ProjectResourcesEntity value = e.getValue();
                    if (value != null && !CollectionUtils.isEmpty(value.getResources())) {
                        return value.getResources().keySet().stream()
                                .filter(existingResourceNames::contains);
                    }

                    return Stream.empty();
                })
                .collect(Collectors.toSet());

        // All conflicts across all types are reported together in one exception rather than
        // failing on the first.
        if (!CollectionUtils.isEmpty(conflictingResources)) {
            String logMessage = String.format("Resources %s already exists in another project, " +
                    "consider removing them first from source project or use force=true query param to force override resources", conflictingResources);
            throw new AlreadyExistsException(logMessage);
        }
    }

    static void validateResourcesEnvironments(
            String projectKey,
            Map<String, String> allowedEnvironments,
            Map<String, String> globalEnvironments,
            Map<String, ProjectResourcesEntity> resources
    ) {
        // Null or empty resources skip all environment checks.
        if (CollectionUtils.isEmpty(resources)) {
            return;
        }
        // Copies allowedEnvironments, so the putAll below leaves the caller's map unchanged;
        // global environments are merged on top, so on a shared key the global value wins.
        HashMap<String, String> environments = new HashMap<>(allowedEnvironments);
        // All resource entries of all types, flattened into one list so each check below scans
        // them once.
        List<ProjectResourceEntity> projectResourceEntities = resources.values().stream()
                .map(ProjectResourcesEntity::getResources)
                .map(Map::values)
                .flatMap(Collection::stream)
                .toList();
        environments.putAll(globalEnvironments);
        // The order decides which error surfaces first: unknown environments, then resources
        // without any environment, then shared resources lacking a global environment. The first
        // two checks use the merged map, the last only the global one.
        validateAllowedEnvironments(environments, projectResourceEntities);
        validateResourcesForEnvironment(projectKey, environments, projectResourceEntities);
        validateSharedResourceForGlobalEnvironments(globalEnvironments, projectResourceEntities);
    }

    private static void validateResourcesForEnvironment(String projectKey, Map<String, String> allowedEnvironments, List<ProjectResourceEntity> projectResourceEntities) {
        // The "default" project is exempt (an exact, case-sensitive match), so its resources may
        // have no environment; for any other key every resource needs at least one. A null
        // environments collection counts as empty.
        if (!StringUtils.equals("default", projectKey)) {
            Set<String> invalidProjectResources = projectResourceEntities.stream()
                    .filter(rsrc -> CollectionUtils.isEmpty(rsrc.getEnvironments()))
                    .map(ProjectResourceEntity::getResourceName)
                    .collect(Collectors.toSet());
            // The message lists the offending names and the merged environments' values, not their
            // keys.
            if (!invalidProjectResources.isEmpty()) {
                throw new IllegalArgumentException(
                        "Project resources should have at least one environment. Resources: " + invalidProjectResources +
                                " Allowed environments: " + allowedEnvironments.values()
                );
            }
        }
    }

    private static void validateSharedResourceForGlobalEnvironments(Map<String, String> globalEnvironments, List<ProjectResourceEntity> projectResourceEntities) {
        // A resource is invalid only when it is shared, with all projects or with a non-empty
        // project list, and either has no environments or none of them is a global environment
        // key. Example: global {"PROD"}; a resource shared with all projects in {"DEV"} is
        // rejected, in {"DEV","PROD"} it passes; unshared resources always pass this check.
        Set<String> invalidResources = projectResourceEntities.stream()
                .filter(rsrc -> (rsrc.isSharedWithAllProjects() || !CollectionUtils.isEmpty(rsrc.getSharedWithProjects())) &&
                        (CollectionUtils.isEmpty(rsrc.getEnvironments()) ||
                                !globalEnvironments.keySet().stream().anyMatch(env -> rsrc.getEnvironments().contains(env)))
                )
                .map(ProjectResourceEntity::getResourceName)
                .collect(Collectors.toSet());

        if (!invalidResources.isEmpty()) {
            throw new IllegalArgumentException(
                    "If resources is shared it should have at least one global environment. Resources: " + invalidResources +
                            " Global environments: " + globalEnvironments.values()
            );
        }
    }

    private static void validateAllowedEnvironments(Map<String, String> allowedEnvironments, List<ProjectResourceEntity> projectResourceEntities) {
        // Union of the environment keys named by all resources; duplicates collapse in the set.
        Set<String> environmentsSet = projectResourceEntities.stream()
                .map(ProjectResourceEntity::getEnvironments)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // An environment is accepted only if it is a key of the merged map of project and global
        // environments. Example: merged keys {"DEV","PROD"} and a resource in {"QA"} give the
        // invalid set {"QA"}.
        Set<String> invalidEnvironments = environmentsSet.stream()
                .filter(environment -> !allowedEnvironments.keySet().contains(environment))
                .collect(Collectors.toSet());

        if (!invalidEnvironments.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot set project resources with environments that are not part of the project. " +
                            "Project environments: " + allowedEnvironments.values() + " but got: " + invalidEnvironments
            );
        }

    }

    static void validateResourceDoesntAlreadyExist(
            String resourceType,
            String projectKey,
            List<ProjectEntity> allProjects,
            String resourceName
    ) {
        // Unlike validateNonExistingResources, this checks one named resource of one type and
        // excludes the project whose key equals projectKey, so re-adding a resource to its own
        // project passes.
        if (isResourceAlreadyExistsInDifferentProject(resourceType, resourceName, projectKey, allProjects)) {
            throw new AlreadyExistsException(
                    String.format("Resource %s:%s already exists in another project, consider removing it first", resourceType, resourceName)
            );
        }
    }

    private static boolean isResourceAlreadyExistsInDifferentProject(
            String resourceType,
            String resourceName,
            String projectKey,
            List<ProjectEntity> allProjects
    ) {
        // Stops at the first other project whose map for resourceType contains resourceName. Null
        // resource maps, missing type entries and null inner maps are skipped at each step. Both
        // the type and the name are compared case-sensitively.
        return allProjects.stream()
                .filter(projectEntity -> !projectKey.equals(projectEntity.getProjectKey()))
                .map(ProjectEntity::getResources)
                .filter(Objects::nonNull)
                .map(map -> map.get(resourceType))
                .filter(Objects::nonNull)
                .map(ProjectResourcesEntity::getResources)
                .filter(Objects::nonNull)
                .anyMatch(resourcesMap -> resourcesMap.containsKey(resourceName));
    }

    static void validateResourcesTypes(Map<String, ProjectResourcesEntity> resources) {
        if (CollectionUtils.isEmpty(resources)) {
            return;
        }
        // The type key is lowercased before lookup, so "REPO" and "repo" are treated alike. The
        // result of ResourceType.fromKey is discarded; the call serves only as a check, so
        // whatever rejection of an unknown type happens comes from fromKey itself.
        resources.keySet().forEach(resourceType -> ResourceType.fromKey(resourceType.toLowerCase()));
    }

    static void validateProjectName(String projectName) {
        // Format and the 128-character limit are checked before the reserved-name list, so an
        // over-long name gets the length or format message first.
        validateNameLength(projectName, 128);
        if (reservedProjectNames.stream().anyMatch(projectName::equalsIgnoreCase)) {
            throw new IllegalArgumentException(String.format("Reserved project name (`%s`)", projectName));
        }
    }

    static void validateStorageQuota(StorageQuotaEntity storageQuota, long minQuotaBytes) {
        // Skips a null quota, a null byte count and the unlimited sentinel; only a concrete value
        // below minQuotaBytes fails. Example: with minQuotaBytes 1024, a quota of 512 throws,
        // while 1024 passes because the bound is inclusive.
        if (storageQuota != null
                && storageQuota.getStorageQuotaBytes() != null
                && storageQuota.getStorageQuotaBytes() != ProjectServiceImpl.STORAGE_QUOTA_UNLIMITED
                && storageQuota.getStorageQuotaBytes() < minQuotaBytes) {
            throw new IllegalArgumentException(
                    String.format("Project Quota cannot be lower than `%s` bytes. Input: %s", minQuotaBytes, storageQuota.getStorageQuotaBytes())
            );
        }
    }

    static void validateRoleName(RoleEntity roleEntity) {
        // Roles allow at most 64 characters, half the project-name limit, and are not checked
        // against any reserved list.
        validateNameLength(roleEntity.getName(), 64);
    }

    static void validateNameLength(String name, int maxLength) {
        // NameValidator.validate yields an optional error message; the length check runs only when
        // it yields none, so the validator's message takes precedence. Example with maxLength 64:
        // a 65-character name the validator accepts produces "Name too long (must be 64 char
        // max)". A null name never produces a length error because ofNullable is empty.
        NameValidator.validate(name).or(() -> Optional.ofNullable(name).filter(n -> n.length() > maxLength)
                .map(n -> String.format("Name too long (must be %s char max)", maxLength)))
                .ifPresent(errorMsg -> {
                    // Thrown from inside the lambda, so it propagates straight out of ifPresent to
                    // the caller.
                    throw new IllegalArgumentException(errorMsg);
                });
    }

    /**
     * Validate POST'ed resources.
     *
     * @param projectKey    - Project key
     * @param currResources - Currently stored resources
     * @param resources     - Resources which pending to be stored
     * @throws IllegalArgumentException when resources validation failed
     */
    static void validateResourcesPrefix(
            String projectKey, Map<String, ProjectResourcesEntity> currResources,
            Map<String, ProjectResourcesEntity> resources
    ) {
        // A null resource map means there is nothing to upsert, so nothing is rejected.
        if (resources == null) {

            return;
        }

        // Each type is validated on its own: names already stored for that type in currResources
        // are exempt, and only newly added names must start with the project key. Example: key
        // "proj", stored repo {"legacy"} and incoming {"legacy","proj-a","other"} yield {"other"}.
        // A null currResources or a missing type entry means nothing is exempt.
        Set<String> invalidResources = resources.entrySet().stream()
                .flatMap(
                        resourceForType -> {
                            Set<String> currResourceNames = Optional.ofNullable(currResources)
                                    .map(map -> map.get(resourceForType.getKey()))
                                    .map(ProjectResourcesEntity::getResources)
                                    .map(Map::keySet)
                                    .orElseGet(Collections::emptySet);
                            Set<String> resourcesToUpsert = Optional.ofNullable(resourceForType.getValue())
                                    .map(ProjectResourcesEntity::getResources)
                                    .map(Map::keySet)
                                    .orElseGet(Collections::emptySet);

                            // Delegates per type to the three-argument overload; its stream of
                            // invalid names is merged into one set across all types.
                            return validateResourcesPrefix(currResourceNames, resourcesToUpsert, projectKey);
                        }
                ).collect(Collectors.toSet());

        if (!invalidResources.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot set project resources with names that aren't aligned with project's key prefix. " +
                            "Project resources name prefix is: " + projectKey + " but got: " + invalidResources
            );
        }
    }

    private static Stream<String> validateResourcesPrefix(Collection<String> current, Collection<String> toUpsert, String projectKey) {
        // Names present in current are dropped first, so only new names reach the prefix test.
        return toUpsert.stream()
                .filter(Predicate.not(current::contains))
                .filter(resourceName -> isResourceInvalidName(resourceName, projectKey));
    }

    private static boolean isResourceInvalidName(String resourceName, String namePrefix) {
        // A null prefix makes every name valid. The test is a plain case-sensitive startsWith with
        // no separator required, so key "proj" accepts "project-x" as well as "proj-x".
        return namePrefix != null && !resourceName.startsWith(namePrefix);
    }

    public static void validateNoBuildRepo(String sourceProject, String resourceName) {
        // Rejects resourceName when it equals the source project's build-info repository name.
        validateNoInfoRepo(sourceProject, resourceName, ProjectUtils::buildRepoName);
    }

    /**
     * Prevents the source project's pipe info repository from being deleted/moved.
     *
     * @param sourceProject -  Source project key
     * @param resourceName  - Resource/repository name
     * @throws IllegalArgumentException when the resource is the source project's pipe info repository
     */
    public static void validateNoPipeRepo(String sourceProject, String resourceName) {
        validateNoInfoRepo(sourceProject, resourceName, ProjectUtils::pipeInfoRepoName);
    }

    /**
     * Prevents the source project's release bundle repositories from being deleted/moved.
     *
     * @param sourceProject -  Source project key
     * @param resourceName  - Resource/repository name
     * @throws IllegalArgumentException when the resource is one of the source project's release bundle repositories
     */
    public static void validateNoReleaseBundlerRepo(String sourceProject, String resourceName) {
        // Two separate checks, so both the original and the v2 release-bundle names are protected;
        // the first match throws.
        validateNoInfoRepo(sourceProject, resourceName, ProjectUtils::releaseBundleRepoName);
        validateNoInfoRepo(sourceProject, resourceName, ProjectUtils::releaseBundleV2RepoName);
    }

    public static void validateNoApplicationVersionsRepo(String sourceProject, String resourceName) {
        // Guards the application-versions repository name the same way as the other info
        // repositories.
        validateNoInfoRepo(sourceProject, resourceName, ProjectUtils::applicationVersionsRepoName);
    }

    /**
     * Validate pipeline/build/release bundle info repo can't be moved/removed
     *
     * @param sourceProject Source project key
     * @param resourceName  Resource/Repository name that needs to be moved
     * @param infoRepoName  Function that generates the fully qualified info repo.
     * @throws IllegalArgumentException when repo defined by infoRepoName try to move/removed
     */
    private static void validateNoInfoRepo(String sourceProject, String resourceName, UnaryOperator<String> infoRepoName) {
        // Info repositories of the "default" project use the "artifactory" prefix rather than its
        // key, so for source "default" the build-info name checked is "artifactory-build-info".
        String projectName = sourceProject.equals("default") ? "artifactory" : sourceProject;
        // The comparison is exact and case-sensitive. Example: source "proj" with buildRepoName
        // throws for "proj-build-info" but lets "proj-build-info-2" through.
        if (infoRepoName.apply(projectName).equals(resourceName)) {
            throw new IllegalArgumentException(String.format("Build/Pipe info repository isn't allowed to be altered as it is unique per project '%s'.", resourceName));
        }
    }

    public static long getProjectAdminRoleManageMask(ProjectEntity projectEntity) {
        // Only three of the admin flags feed this long mask; the repository create, delete and
        // remote-management flags appear only in the BitSet forms.
        return getProjectAdminRoleManageMask(projectEntity.isProjectAdminCanManageMembers(),
                projectEntity.isProjectAdminCanManageResources(),
                projectEntity.isProjectAdminCanIndexResources());
    }

    public static long getProjectAdminRoleManageMask(boolean projectAdminCanManageMembers,
                                                     boolean projectAdminCanManageResources,
                                                     boolean projectAdminCanIndexResources) {
        // Each enabled flag contributes a one-element stream of its RoleActions; the streams are
        // flattened and their masks OR-ed together. With all flags false the reduce sees no
        // elements and orElse gives 0L; with only members and index enabled the result is the
        // MANAGE_MEMBERS mask OR the TRIGGER_SECURITY mask.
        return Stream.<Stream<RoleActions>>of(projectAdminCanManageMembers ? Stream.of(RoleActions.MANAGE_MEMBERS) : Stream.empty(),
                        projectAdminCanManageResources ? Stream.of(RoleActions.MANAGE_RESOURCES) : Stream.empty(),
                        projectAdminCanIndexResources ? Stream.of(RoleActions.TRIGGER_SECURITY) : Stream.empty())
                .flatMap(Function.identity())
                .map(RoleActions::getMask)
                .reduce((m, x) -> m | x)
                .orElse(0L);
    }

    public static void validateProjectKey(String projectKey) {
        // Checks run in order, so the first failing rule determines the message: empty, length 2
        // to 32, reserved key ignoring case, then the character pattern. Null and "" both fail
        // here.
        if (StringUtils.isEmpty(projectKey)) {
            throw new IllegalArgumentException("Project must have a project key");
        }
        int length = projectKey.length();
        // Example: "a" (length 1) and a 33-character key fail here, before the pattern is
        // consulted.
        if (length < MIN_PROJECT_KEY_LENGTH || length > MAX_PROJECT_KEY_LENGTH) {
            throw new IllegalArgumentException("Illegal project key length; valid length: %s <= key <= %s"
                    .formatted(MIN_PROJECT_KEY_LENGTH, MAX_PROJECT_KEY_LENGTH));
        }
        // Reserved keys are matched ignoring case, so "All_Projects" is rejected here rather than
        // by the pattern below.
        if (reservedProjectKeys.stream().anyMatch(projectKey::equalsIgnoreCase)) {
            throw new IllegalArgumentException("Project key `%s` is reserved".formatted(projectKey));
        }
        // matches() requires the whole key to fit the pattern, so "proj_1" and "Proj" fail while
        // "proj-1" passes.
        if (!projectKeyPattern.matcher(projectKey).matches()) {
            throw new IllegalArgumentException("Project key must start with a lowercase letter and only contain lowercase letters, digits and `-` character. name: " + projectKey);
        }
    }

    /**
     * Validate environment for move/share operation
     *
     * @param isShare            - if true, it is share operation, otherwise move
     * @param globalEnvironments - global environments
     * @param projectResources   - project resources
     */
    static void validateEnvironmentForMoveOrShare(
            ProjectResourcesEntity projectResources,
            Map<String, String> globalEnvironments,
            boolean isShare
    ) {
        // For a move (isShare false), every resource must have an environment among the global
        // keys. For a share, only resources actually shared, with all projects or a non-empty
        // list, need one; unshared ones pass. Example: global {"PROD"} and a resource in {"DEV"}:
        // rejected on move, rejected on share if shared, accepted on share if not shared.
        Set<String> invalidResources = projectResources.getResources().values().stream()
                .filter(pre -> (!isShare && Collections.disjoint(pre.getEnvironments(), globalEnvironments.keySet())) ||
                        (isShare && (pre.isSharedWithAllProjects() || !CollectionUtils.isEmpty(pre.getSharedWithProjects())) &&
                                Collections.disjoint(pre.getEnvironments(), globalEnvironments.keySet())))
                .map(ProjectResourceEntity::getResourceName)
                .collect(Collectors.toSet());

        if (!invalidResources.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot move/share repositories that are not part of the global environments. " +
                            "Global environments: " + globalEnvironments.values() + " for resources: " + invalidResources
            );
        }
    }

    /**
     * Validate that the source project's key is not present under list of sharing projects
     *
     * @param shareResourcesRequests shareResourcesRequests to validate
     * @throws IllegalArgumentException if the source project's key is present
     */
    static void assertSourceProjectNotIncludedInShareInfo(Collection<ShareResourcesRequest> shareResourcesRequests) {
        // Each request is checked against its own source project; the first request whose
        // resources list their source among the sharing projects throws.
        shareResourcesRequests.forEach(request -> assertSourceProjectNotIncludedInShareInfo(request.getSourceProject(), request.getResources()));
    }

    @Nonnull
    static Map<String, ProjectResourcesEntity> getResourceMapWithEnvironment(String repoName, ResourceType resourceType, Set<String> environments) {
        // Map.of produces an immutable single-entry map keyed by the type's key, holding one
        // resource whose name is both the inner map key and its resourceName.
        return Map.of(
                resourceType.getKey(),
                ProjectResourcesEntity.builder()
                        .resource(repoName,
                                ProjectResourceEntity.builder()
                                        .resourceName(repoName)
                                        .environments(environments)
                                        .build()
                        )
                        .build()
        );
    }

    @Nonnull
    static Map<String, ProjectResourcesEntity> getResourceMap(String repoName, ResourceType resourceType) {
        // Same shape as getResourceMapWithEnvironment, but no environments are set on the
        // resource.
        return Map.of(
                resourceType.getKey(),
                ProjectResourcesEntity.builder()
                        .resource(repoName,
                                ProjectResourceEntity.builder()
                                        .resourceName(repoName)
                                        .build()
                        )
                        .build()
        );
    }

    static void addDefaultEnvironment(String resourceType, ProjectResourcesEntity res) {
        // Repository resources are left untouched; for every other type, resources whose
        // environments are null or empty get exactly {"DEV"}. The entities are mutated in place,
        // and the assigned set comes from Set.of and is immutable.
        if (!ResourceType.REPO.getKey().equals(resourceType)) {
            res.getResources().values().stream()
                    .filter(projectResourceEntity -> CollectionUtils.isEmpty(projectResourceEntity.getEnvironments()))
                    .forEach(resource -> resource.setEnvironments(Set.of("DEV")));
        }
    }

    /**
     * Filters resources from the default project that would be filtered in regular projects.
     *
     * @param projectResources The original map of resource types to lists of ProjectResourcesEntity
     * @return A new map with filtered resources that meet non-default project criteria
     * @implNote Resources that have no designated environment and aren't shared with any project are dropped.
     */
    static Map<String, ProjectResourcesEntity> getFilteredResourcesDefaultProject(Map<String, ProjectResourcesEntity> projectResources) {
        // Every resource type key is kept, even when all its resources are dropped, in which case
        // it maps to an entity with an empty resource map. A resource survives if it has any
        // environment or is shared in either way. Example: {a: no environment, unshared; b:
        // environment DEV} keeps only b.
        return projectResources.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> ProjectResourcesEntity.builder()
                                .resources(entry.getValue().getResources().entrySet().stream()
                                        .filter(res -> !CollectionUtils.isEmpty(res.getValue().getEnvironments()) ||
                                                res.getValue().isSharedWithAllProjects() ||
                                                !CollectionUtils.isEmpty(res.getValue().getSharedWithProjects()))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                                .build()
                ));
    }

    /**
     * Checks that no resource is shared with the given project.
     *
     * @param projectKey       Key of the project that must not be among the sharing projects
     * @param projectResources List of a Project's resources classified by {@link ResourceType}
     * @throws IllegalArgumentException if a resource is shared with the given project
     */
    private static void assertSourceProjectNotIncludedInShareInfo(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // The nested anyMatch stops at the first resource listing projectKey among its sharing
        // projects; a null sharing set is treated as empty. Sharing with all projects does not
        // trip this check, only an explicit entry does.
        if (projectResources.values().stream().anyMatch(
                projectResourcesEntity ->
                        projectResourcesEntity.getResources().values().stream().anyMatch(
                                projectResourceEntity -> Optional.ofNullable(projectResourceEntity.getSharedWithProjects())
                                        .orElse(Collections.emptySet()).contains(projectKey)))
        ) {
            throw new IllegalArgumentException(String.format("Can't share resource with %s, already assigned", projectKey));
        }
    }

    static void validateRepository(String sourceProject, ResourceType resourceType, String resourceName, Function<String, CompletableFuture<Void>> repoExistInArtifactory) {
        // Only repositories are checked; every other resource type returns at once.
        if (!resourceType.equals(ResourceType.REPO)) {
            return;
        }

        // Validate repo exists in Artifactory when the source is the default project
        if (sourceProject.equals("default")) {
            // Existence is confirmed before the info-repository rules, so a missing repository in
            // the default project fails with the verification message.
            ProjectUtils.validateRepoExist(resourceName, repoExistInArtifactory);
        }
        // Built-in info repositories (build-info, pipe-info, release bundles, application versions) can't be altered
        ProjectUtils.validateNoBuildRepo(sourceProject, resourceName);
        ProjectUtils.validateNoPipeRepo(sourceProject, resourceName);
        ProjectUtils.validateNoReleaseBundlerRepo(sourceProject, resourceName);
        ProjectUtils.validateNoApplicationVersionsRepo(sourceProject, resourceName);
    }

    /**
     * Validates that the repository exists in Artifactory.
     *
     * @param repoKey                - Repository key.
     * @param repoExistInArtifactory - Check if repository exist
     */
    private static void validateRepoExist(String repoKey, Function<String, CompletableFuture<Void>> repoExistInArtifactory) {
        // The supplied function starts the lookup and get() blocks until it finishes. Normal
        // completion means the repository exists; a failed future becomes an
        // IllegalArgumentException.
        CompletableFuture<Void> voidCompletableFuture = repoExistInArtifactory.apply(repoKey);
        try {
            voidCompletableFuture.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so code up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            failVerifyRepoException(repoKey, e.getCause());
        } catch (ExecutionException e) {
            // The cause is passed on rather than the ExecutionException wrapper, so the debug
            // entry shows the underlying failure.
            failVerifyRepoException(repoKey, e.getCause());
        }
    }

    private static void failVerifyRepoException(String repoKey, Throwable cause) {
        // Logged only at debug level with the cause; the thrown message carries just the
        // repository key.
        log.debug("Failed to verify repository exist", cause);
        throw new IllegalArgumentException(String.format("Failed to verify repository exist '%s'.", repoKey));
    }

    /**
     * Verifies uniqueness of Project name.
     *
     * @param key       project key
     * @param name      project name to be validated
     * @param serviceV1 Project management service read operations
     * @param serviceV2 Project management service read operations
     */
    public static void validateProjectNameNotExists(String key, String name, ProjectService serviceV1,
                                                    ProjectService serviceV2
    ) {
        // Format, length and reserved-name checks run before any lookup, so an invalid name never
        // reaches either service.
        validateProjectName(name);

        // Both services are consulted and a hit in either throws ProjectConflictException; the
        // second lookup runs only if the first finds nothing.
        serviceV1.findProjectByName(name).ifPresent(p -> {
            throw new ProjectConflictException(
                    String.format("Could not insert new project with name `%s`; project with the same name already exist: `%s`",
                            key, name));
        });

        serviceV2.findProjectByName(name).ifPresent(p -> {
            throw new ProjectConflictException(
                    String.format("Could not insert new project with name `%s`; project with the same name already exist: `%s`",
                            key, name));
        });
    }

    public static boolean isDefault(String projectKey) {
        // Null, empty or whitespace-only keys count as the default project, as does "default" in
        // any case. Example: "  " and "DEFAULT" both return true.
        return StringUtils.isBlank(projectKey) || "default".equalsIgnoreCase(projectKey);
    }

    public static String resolveProjectKey(String projectKey) {
        // Only blank keys are replaced; the key is not trimmed or lowercased, so "Default" comes
        // back unchanged even though isDefault treats it as the default project.
        return StringUtils.isNotBlank(projectKey) ? projectKey : "default";
    }

    public static ProjectUserContext.AdminPrivileges getAdminPrivileges(
            final ProjectEntity projectEntity, final ProjectMembershipAdmin projectMembershipAdmin
    ) {
        // The two role flags come from the membership, while each capability flag is copied from
        // the project entity's project-admin settings; nothing is combined or checked here.
        return ProjectUserContext.AdminPrivileges.builder()
                .projectAdmin(projectMembershipAdmin.isProjectAdmin())
                .securityAdmin(projectMembershipAdmin.isSecurityAdmin())
                .canManageMembers(projectEntity.isProjectAdminCanManageMembers())
                .canManageResources(projectEntity.isProjectAdminCanManageResources())
                .canManageRemoteRepository(projectEntity.isProjectAdminCanManageRemoteRepository())
                .canCreateRemoteRepository(projectEntity.isProjectAdminCanCreateRemoteRepository())
                .canDeleteRemoteRepository(projectEntity.isProjectAdminCanDeleteRemoteRepository())
                .canCreateLocalRepository(projectEntity.isProjectAdminCanCreateLocalRepository())
                .canDeleteLocalRepository(projectEntity.isProjectAdminCanDeleteLocalRepository())
                .canCreateVirtualRepository(projectEntity.isProjectAdminCanCreateVirtualRepository())
                .canDeleteVirtualRepository(projectEntity.isProjectAdminCanDeleteVirtualRepository())
                .canIndexResources(projectEntity.isProjectAdminCanIndexResources())
                .build();
    }

    public static Set<String> getAllAdmins(Map<String, ProjectMembership> membersMap) {
        // A member counts as an admin only when its roles contain the exact string "Project
        // Admin", compared case-sensitively. Returns the matching map keys, and an empty set for
        // an empty map.
        return membersMap.entrySet().stream()
                .filter(entry -> entry.getValue().getRoles().contains("Project Admin"))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Removes all actions related to repository destinations from a project entity and its associated roles.
     * <p>
     * This method iterates through all roles defined within the project. For each role, it processes all
     * associated environment role actions, creating new versions with repository destination actions
     * (such as DISTRIBUTE_DESTINATION and DELETE_DESTINATION) stripped out. It then reconstructs the
     * role entities and the project entity with the updated data.
     *
     * @param project The {@link ProjectEntity} object from which to remove destination actions.
     * @return A new {@link ProjectEntity} object with all associated {@link RoleActions#DISTRIBUTE_DESTINATION}
     * and {@link RoleActions#DELETE_DESTINATION} permissions removed.
     */
    public static ProjectEntity disableDestinations(final ProjectEntity project) {
        // Each role is rebuilt through disableDestinationsInRole under its original key, so the
        // role map keeps the same names.
        Map<String, RoleEntity> filteredRoles = project.getRoles().entrySet().stream()
                .map(
                        entry -> Map.entry(entry.getKey(), disableDestinationsInRole(entry.getValue()))
                ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // clearRoles empties the roles copied by toBuilder before the rebuilt map is added,
        // leaving only the processed roles.
        return project.toBuilder()
                .clearRoles()
                .roles(filteredRoles)
                .build();
    }

    public static RolesEntity disableDestinations(final RolesEntity rolesEntity) {
        // List order is kept and the result is a mutable ArrayList.
        List<RoleEntity> roles = rolesEntity.getRoles().stream()
                .map(ProjectUtils::disableDestinationsInRole)
                .collect(Collectors.toCollection(ArrayList::new));
        return RolesEntity.builder()
                .roles(roles)
                .build();
    }

    /**
     * Creates a new {@link RoleEntity} from an existing one by removing all destination-related actions.
     * <p>
     * The new role is built by copying the original role's properties and replacing its collection of
     * environment-specific actions with a sanitized version. All associated bit-set actions map to
     * {@link RoleActions#DISTRIBUTE_DESTINATION} or {@link RoleActions#DELETE_DESTINATION} are removed.
     *
     * @param projectRole The original {@link RoleEntity} to be processed.
     * @return A new {@link RoleEntity} with all destination actions removed.
     */
    public static RoleEntity disableDestinationsInRole(RoleEntity projectRole) {
        List<EnvironmentRoleEntity> actions = projectRole.getEnvironmentActions();
        // clearEnvironmentActions drops the copied list so only the processed entries remain;
        // their order and count match the original.
        return projectRole.toBuilder()
                .clearEnvironmentActions()
                .environmentActions(actions.stream()
                        .map(ProjectUtils::disableDestinationActions)
                        .collect(Collectors.toCollection(ArrayList::new)))
                .build();
    }

    /**
     * Determines if a feature should be filtered out for a given client based on its version.
     *
     * @param minVersionGolang        The minimum required version for the Go client.
     * @param minVersionJava          The minimum required version for the Java client.
     * @param minVersionNodejs        The minimum required version for the Node.js client.
     * @param excludeForAllVersions   {@code true} to exclude the feature regardless of the client version;
     *                                {@code false} to apply the version check.
     * @param accessClientVersionProvider The provider used to extract and compare the client's version
     *                                from the current request context.
     * @return {@code true} if the feature should be filtered (i.e., not allowed) for the current client,
     * {@code false} otherwise.
     */
    public static boolean isFilterNeeded(String minVersionGolang, String minVersionJava, String minVersionNodejs, boolean excludeForAllVersions,
                                         AccessClientVersionProvider accessClientVersionProvider) {
        // Map.of rejects null values, so each parse must return a non-null Version or this line
        // throws.
        Map<String, Version> versions = Map.of(
                "go", AccessClientVersionProvider.parseVersionString(minVersionGolang),
                "java", AccessClientVersionProvider.parseVersionString(minVersionJava),
                "nodejs", AccessClientVersionProvider.parseVersionString(minVersionNodejs)
        );
        // The provider's answer is negated, so true means the current client does not meet the
        // minimum and the feature must be filtered out.
        return !accessClientVersionProvider.isAccessVersionSatisfyMin(versions, excludeForAllVersions);
    }

    private static EnvironmentRoleEntity disableDestinationActions(EnvironmentRoleEntity envRole) {
        // BitSet.clone gives an independent copy, so the original entity's bits are not altered; a
        // null bit set becomes an empty one. The cast is needed because clone returns Object.
        BitSet bitSet = Optional.ofNullable(envRole.getBitSetActions()).map(BitSet::clone)
                .map(BitSet.class::cast)
                .orElseGet(BitSet::new);
        // Both destination actions are removed from the copy; all other bits are kept.
        BitSetUtils.removeAction(bitSet, RoleActions.DISTRIBUTE_DESTINATION);
        BitSetUtils.removeAction(bitSet, RoleActions.DELETE_DESTINATION);
        // toBuilder keeps every other field of the environment role; only the bit set is replaced.
        return envRole.toBuilder()
                .bitSetActions(bitSet)
                .build();
    }

    public static RolesEntity disableApplication(final RolesEntity rolesEntity) {
        // The "AppTrust Manager" role, matched by exact name, is dropped entirely; each remaining
        // role keeps its entries but loses the application actions.
        List<RoleEntity> roles = rolesEntity.getRoles().stream()
                .filter(role -> !"AppTrust Manager".equals(role.getName()))
                .map(ProjectUtils::disableApplicationActionsInRole)
                .collect(Collectors.toCollection(ArrayList::new));
        return RolesEntity.builder()
                .roles(roles)
                .build();
    }

    public static RoleEntity disableApplicationActionsInRole(RoleEntity projectRole) {
        // Eleven application and application-version actions, stripped from each environment entry
        // of the role; bits outside this list stay set.
        final List<RoleActions> applicationActions = List.of(
                RoleActions.PROMOTE_APPLICATION,
                RoleActions.CREATE_APPLICATION,
                RoleActions.DELETE_APPLICATION,
                RoleActions.BIND_APPLICATION,
                RoleActions.READ_APPLICATION,
                RoleActions.CREATE_APPLICATION_VERSION,
                RoleActions.DELETE_APPLICATION_VERSION,
                RoleActions.READ_APPLICATION_VERSION,
                RoleActions.ANNOTATE_APPLICATION_VERSION,
                RoleActions.PROMOTE_APPLICATION_VERSION,
                RoleActions.RELEASE_APPLICATION_VERSION
        );

        List<EnvironmentRoleEntity> actions = projectRole.getEnvironmentActions();
        return projectRole.toBuilder()
                .clearEnvironmentActions()
                .environmentActions(actions.stream()
                        .map(entity -> disableRoleActions(entity, applicationActions))
                        .collect(Collectors.toCollection(ArrayList::new)))
                .build();
    }

    public static ProjectEntity disableApplicationForProject(final ProjectEntity projectEntity) {
        // Filters on the map key rather than the role's name field, so a role stored under the key
        // "AppTrust Manager" is removed.
        Map<String, RoleEntity> filteredRoles = projectEntity.getRoles().entrySet().stream()
                .filter(entry -> !"AppTrust Manager".equals(entry.getKey()))
                .map(
                        entry -> Map.entry(entry.getKey(), disableApplicationActionsInRole(entry.getValue()))
                ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return projectEntity.toBuilder()
                .clearRoles()
                .roles(filteredRoles)
                .build();
    }

    public static ProjectEntity disableAppTrustPolicyForProject(final ProjectEntity projectEntity) {
        // Every role is kept; only the three policy actions are stripped from each.
        Map<String, RoleEntity> filteredRoles = projectEntity.getRoles().entrySet().stream()
                .map(entry -> Map.entry(entry.getKey(), disableAppTrustPolicyActionsInRole(entry.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return projectEntity.toBuilder()
                .roles(filteredRoles)
                .build();
    }

    public static RolesEntity disableAppTrustPolicy(final RolesEntity rolesEntity) {
        // Stream.toList returns an unmodifiable list, unlike the ArrayList built by
        // disableDestinations and disableApplication.
        List<RoleEntity> roles = rolesEntity.getRoles().stream()
                .map(ProjectUtils::disableAppTrustPolicyActionsInRole)
                .toList();
        return RolesEntity.builder()
                .roles(roles)
                .build();
    }

    public static RoleEntity disableAppTrustPolicyActionsInRole(RoleEntity projectRole) {
        List<RoleActions> apptrustPolicyActions = List.of(
                RoleActions.READ_APPTRUST_POLICY,
                RoleActions.DELETE_APPTRUST_POLICY,
                RoleActions.CREATE_APPTRUST_POLICY
        );

        // One new entry per environment role, in the original order.
        List<EnvironmentRoleEntity> updatedEnvRoles = projectRole.getEnvironmentActions().stream()
                .map(entity -> disableRoleActions(entity, apptrustPolicyActions))
                .collect(Collectors.toList());

        return projectRole.toBuilder()
                .clearEnvironmentActions()
                .environmentActions(updatedEnvRoles)
                .build();
    }

    private static EnvironmentRoleEntity disableRoleActions(EnvironmentRoleEntity envRole, List<RoleActions> roleActionsToRemove) {
        // Copies the bits into a fresh BitSet with or, so the source entity's bit set is never
        // modified; a null bit set yields an empty one.
        BitSet bitSet = new BitSet();
        if (envRole.getBitSetActions() != null) {
            bitSet.or(envRole.getBitSetActions());
        }

        // The result of removeAction is reassigned each time, so the loop works whether it edits
        // the set in place or returns a new one; actions that are not set are unaffected.
        for (RoleActions appAction : roleActionsToRemove) {
            bitSet = BitSetUtils.removeAction(bitSet, appAction);
        }

        return envRole.toBuilder()
                .bitSetActions(bitSet)
                .build();
    }

    public static ProjectEntity disableMlForProject(ProjectEntity projectEntity) {
        // The two ML-specific roles are removed by map key; every other role keeps its entries
        // with the ML actions cleared.
        Map<String, RoleEntity> filteredRoles = projectEntity.getRoles().entrySet().stream()
                .filter(role -> !role.getKey().equals("Model Governor") && !role.getKey().equals("Model Developer"))
                .map(
                        entry -> Map.entry(entry.getKey(), disableMlInRole(entry.getValue()))
                ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return projectEntity.toBuilder()
                .clearRoles()
                .roles(filteredRoles)
                .build();
    }

    public static RolesEntity disableMl(RolesEntity rolesEntity) {
        // Same exclusion as disableMlForProject, but matched on each role's name, with list order
        // preserved in a mutable ArrayList.
        List<RoleEntity> roles = rolesEntity.getRoles().stream()
                .filter(role -> !role.getName().equals("Model Governor") && !role.getName().equals("Model Developer"))
                .map(ProjectUtils::disableMlInRole)
                .collect(Collectors.toCollection(ArrayList::new));
        return RolesEntity.builder()
                .roles(roles)
                .build();
    }

    public static RoleEntity disableMlInRole(RoleEntity projectRole) {
        // Twenty-three ML actions removed from each environment entry; bits outside this list stay
        // set.
        List<RoleActions> mlActions = List.of(
                RoleActions.READ_MODEL_ML,
                RoleActions.CREATE_MODEL_ML,
                RoleActions.DELETE_MODEL_ML,
                RoleActions.BUILD_MODEL_ML,
                RoleActions.DEPLOY_MODEL_ML,
                RoleActions.LOG_DATA_MODEL_ML,
                RoleActions.QUERY_MODEL_ML,
                RoleActions.INVOKE_MODEL_ML,
                RoleActions.READ_FEATURESET_ML,
                RoleActions.CREATE_FEATURESET_ML,
                RoleActions.DELETE_FEATURESET_ML,
                RoleActions.QUERY_OFFLINE_FEATURESET_ML,
                RoleActions.QUERY_ONLINE_FEATURESET_ML,
                RoleActions.EXECUTE_MANUAL_FEATURESET_ML,
                RoleActions.READ_DATASOURCE_ML,
                RoleActions.CREATE_DATASOURCE_ML,
                RoleActions.DELETE_DATASOURCE_ML,
                RoleActions.QUERY_DATASOURCE_ML,
                RoleActions.READ_SECRET_ML,
                RoleActions.CREATE_SECRET_ML,
                RoleActions.DELETE_SECRET_ML,
                RoleActions.MANAGE_RUNTIME_ENV_ML,
                RoleActions.ALLOW_MODEL_ML);
        List<EnvironmentRoleEntity> actions = projectRole.getEnvironmentActions();
        return projectRole.toBuilder()
                .clearEnvironmentActions()
                .environmentActions(
                        actions.stream()
                                .map(entity -> disableRoleActions(entity, mlActions))
                                .collect(Collectors.toCollection(ArrayList::new))
                )
                .build();
    }

    static void populateAdminFlagsBasedOnMask(ProjectEntity project, @NotNull BitSet mask) {
        // Inverse of getProjectAdminRoleManageBitSet: each of the ten flags is overwritten, so a
        // bit absent from mask switches its flag off. Example: a mask with only the MANAGE_MEMBERS
        // bit set leaves manage-members true and the other nine false. The project is mutated in
        // place.
        project.setProjectAdminCanManageMembers(mask.get((int) RoleActions.MANAGE_MEMBERS.getBitPosition()));
        project.setProjectAdminCanManageResources(mask.get((int) RoleActions.MANAGE_RESOURCES.getBitPosition()));
        project.setProjectAdminCanIndexResources(mask.get((int) RoleActions.TRIGGER_SECURITY.getBitPosition()));
        project.setProjectAdminCanManageRemoteRepository(mask.get((int) RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition()));
        project.setProjectAdminCanCreateRemoteRepository(mask.get((int) RoleActions.CREATE_REMOTE_REPO.getBitPosition()));
        project.setProjectAdminCanDeleteRemoteRepository(mask.get((int) RoleActions.DELETE_REMOTE_REPO.getBitPosition()));
        project.setProjectAdminCanCreateLocalRepository(mask.get((int) RoleActions.CREATE_LOCAL_REPO.getBitPosition()));
        project.setProjectAdminCanDeleteLocalRepository(mask.get((int) RoleActions.DELETE_LOCAL_REPO.getBitPosition()));
        project.setProjectAdminCanCreateVirtualRepository(mask.get((int) RoleActions.CREATE_VIRTUAL_REPO.getBitPosition()));
        project.setProjectAdminCanDeleteVirtualRepository(mask.get((int) RoleActions.DELETE_VIRTUAL_REPO.getBitPosition()));
    }
}

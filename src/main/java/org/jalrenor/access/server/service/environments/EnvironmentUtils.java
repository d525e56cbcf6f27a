/*
 * Static validation helpers for adding, renaming and deleting project environments. Each helper
 * signals a broken rule by throwing a specific exception rather than returning a result. Name
 * validation runs its checks in this order: emptiness, the character pattern, an optional
 * project-key prefix, the shared name validator with a 32-character cap, and case-insensitive
 * uniqueness. Delete validation rejects the two predefined environments, unknown names, and
 * environments still referenced by resources, by non-admin roles or, when lifecycles are enabled,
 * by lifecycle storage. The category and lifecycle checks read the internal configuration afresh
 * on every call.
 */
package org.jalrenor.access.server.service.environments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.validator.NameValidator;

public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * The name must start with an ASCII letter, followed by any number of letters, digits or
     * hyphens; for example `qa-1` matches, while `1qa` and `qa_1` do not.
     */
    private static final Pattern ENVIRONMENT_NAME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9\\-]*$");

    public static final String DEV_ENV_NAME = "DEV";
    public static final String PROD_ENV_NAME = "PROD";

    private static final int ENV_NAME_MAX_LEN = 32;

    /**
     * The two built-in environments are DEV, ordered first with the PROMOTE category, and PROD,
     * second with RELEASE; validateEnvironmentNameIsNotPredefined guards their names against
     * modification.
     */
    public static final List<EnvironmentEntity> PRE_DEFINED_ENV_NAMES = List.of(
            EnvironmentEntity.builder().name(DEV_ENV_NAME).id(DEV_ENV_NAME).order(0).category(StageCategory.PROMOTE).build(),
            EnvironmentEntity.builder().name(PROD_ENV_NAME).id(PROD_ENV_NAME).order(1).category(StageCategory.RELEASE).build()
    );

    /**
     * Throws only when count strictly exceeds limit, so with a limit of 5 a count of 5 passes and
     * 6 fails.
     */
    static void validateLimit(int count, int limit) {
        if (count > limit) {
            throw new ResourceExhaustedException("Cannot create environment, Max number of environment is reached. Allowed Limit is " + limit);
        }
    }

    static void validateEnvironmentName(String projectKey, String name, List<EnvironmentEntity> environments) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Environment name cannot be empty");
        }
        if (!ENVIRONMENT_NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Environment name must start with a letter and contain letters, digits and `-` character. name: " + name);
        }

        // The prefix rule is skipped for a blank key and for the literal key `default`; otherwise,
        // for project `app`, `app-dev` passes and `dev` fails. projectKey must be non-null because
        // isBlank is called on it.
        if (!projectKey.isBlank() && !projectKey.equals("default") && isEnvironmentInvalidName(name, projectKey)) {
            throw new IllegalArgumentException("Environment name must have project key as prefix : " + projectKey + " name: " + name);
        }

        // Validate the name and its length.
        NameValidator.validate(name)
                .or(() -> Optional.ofNullable(name)
                        .filter(n -> n.length() > ENV_NAME_MAX_LEN)
                        .map(n -> String.format("Environment name too long (must be %s char max)", ENV_NAME_MAX_LEN)))
                .ifPresent(errorMsg -> {
                    // The length message is only built when NameValidator reports nothing, so at
                    // most one message is thrown and the validator's wins; a 33-character name the
                    // validator accepts fails with the length message.
                    throw new IllegalArgumentException(errorMsg);
                });

        // Uniqueness ignores case, so `Dev` collides with an existing `DEV`. If the list holds the
        // entity being updated under its current name, keeping that name conflicts with itself.
        if (environments.stream().anyMatch(x -> x.getName().equalsIgnoreCase(name))) {
            throw new EnvironmentConflictException(String.format("Could not insert/update environment with name `%s`; environment with the same name already exists",name));
        }
    }

    static void validateEnvironmentDelete(
            EnvironmentEntity environmentEntity,
            Set<Map<String, ProjectResourcesEntity>> allResources,
            Set<Map<String, RoleEntity>> allRoles,
            List<EnvironmentEntity> environments,
            InternalConfigurationServicePool configurationServicePool,
            LifecycleStorage lifecycleStorage
    ) {
        // Predefined names are rejected first, so deleting `dev` or PROD gives ForbiddenException
        // even before the existence check.
        validateEnvironmentNameIsNotPredefined(environmentEntity.getName());
        if ((environments.stream().noneMatch(x -> x.getName().equalsIgnoreCase(environmentEntity.getName())))) {
            throw new NotFoundException(String.format("Could not delete environment with name `%s`; environment with the name does not exists",environmentEntity.getName()));
        }

        // Scans every resource of every map in allResources and conflicts if any resource lists
        // this environment's id; the match is on id, not name.
        if (allResources.stream().anyMatch(resources -> resources.values().stream()
                .anyMatch(res -> res.getResources().values().stream()
                        .anyMatch(resource -> resource.getEnvironments().contains(environmentEntity.getId()))))) {
            throw new EnvironmentConflictException(String.format("Could not remove environment `%s` environment is attached to resource", environmentEntity.getName()));
        }

        // Look for roles' permissions attached to this environment and opens a conflict if any
        if (allRoles.stream().anyMatch(roles -> roles.values().stream()
                .filter(role -> !role.getName().equals("Project Admin"))
                .flatMap(role -> role.getEnvironmentActions().stream())
                .anyMatch(env -> env.getId().equals(environmentEntity.getId())))) {
            // Roles named exactly `Project Admin` are skipped, so their environment actions never
            // block deletion, while any other role whose actions include this id does.
            throw new EnvironmentConflictException(String.format("Could not remove environment `%s` environment is attached to roles", environmentEntity.getName()));
        }

        // Validates the environment is not used by a lifecycle
        validateEnvironmentNotUsedInLifecycle(environmentEntity.getId(), configurationServicePool, lifecycleStorage);
    }

    /**
     * True when a prefix is given and the name does not start with it; the check is
     * case-sensitive, so `App-dev` fails for key `app`.
     */
    private static boolean isEnvironmentInvalidName(String environmentName, String namePrefix) {
        return namePrefix != null && !environmentName.startsWith(namePrefix);
    }

    /**
     * The comparison ignores case, so `dev` or `Prod` are rejected as well as the exact predefined
     * names.
     */
    public static void validateEnvironmentNameIsNotPredefined(String current) {
        if (PRE_DEFINED_ENV_NAMES.stream().anyMatch(env -> env.getName().equalsIgnoreCase(current))) {
            throw new ForbiddenException(String.format("Could not modify environment `%s` environment is predefined",current));
        }
    }

    /**
     * Validates, if the category is not null, that it may be set by the user and is enabled
     */
    public static void validateCategory(
            StageCategory category,
            InternalConfigurationServicePool configurationServicePool
    ) {
        if (category == null) return;
        // RELEASE, the category of the predefined PROD, is refused outright, before the
        // configuration is read.
        boolean isAllowed = !category.equals(StageCategory.RELEASE);
        if (!isAllowed) {
            throw new IllegalArgumentException("Stage category `" + category.getKey() + "` can not be set by user");
        }
        // Any other category passes only if its key appears in the configured list of enabled
        // lifecycle categories.
        boolean isEnabled = configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getLifecycles()
                .getEnabledCategories()
                .contains(category.getKey());
        if (!isEnabled) {
            throw new IllegalArgumentException("Stage category `" + category.getKey() + "` is not enabled");
        }
    }

    /**
     * Validates the environment is not in use by a lifecycle if lifecycles are enabled
     */
    public static void validateEnvironmentNotUsedInLifecycle(
            String environmentKey,
            InternalConfigurationServicePool configurationServicePool,
            LifecycleStorage lifecycleStorage
    ) {
        boolean isLifecycleEnabled = configurationServicePool.getInternalConfigurationService()
                .getConfiguration().getLifecycles()
                .getEnabled();
        // With lifecycles disabled, lifecycle storage is never consulted and any environment
        // passes this check; otherwise the decision is left to lifecycleStorage.
        if (isLifecycleEnabled) {
            lifecycleStorage.validateStageNotUsedInLifecycle(environmentKey);
        }
    }

}

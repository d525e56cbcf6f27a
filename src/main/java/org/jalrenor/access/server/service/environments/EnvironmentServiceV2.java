/*
 * Manages stages (environments) per project key, with "default" standing for the global scope,
 * keeping them in EnvironmentsStorage and telling other parts of the system about each change.
 * Create, update and delete run the same way: validate, write to storage, publish environment,
 * configuration and security events, then record a backoffice metric and an apptrust activity
 * entry. A failure in any step is logged to apptrust as "failure" and rethrown. Read methods add
 * usage to each stage by merging lookups from roles, repository resources and lifecycles. The
 * Dependabot settings are stored on the global PROD stage.
 */
package org.jalrenor.access.server.service.environments;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.config.immutable.ConfigEnvironment;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.apptrust.ApptrustService;
import org.jalrenor.access.server.service.apptrust.model.ActivityLogRequestFactory;
import org.jalrenor.access.server.service.apptrust.model.ActivityLogRequestModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.projects.ProjectConfigChange;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectFeatureAdoption;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsV2ConfigChangeDispatcher;
import org.jalrenor.access.server.service.projects.ProjectsV2SecurityChangeDispatcher;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Extends EnvironmentsServiceImpl and uses its configurationServicePool, enabledEntitiesUtils,
 * lifecycleStorage, isDefault, isEntityV2Enabled, publishEnvChanged and generateEnvironmentId. It
 * overrides the two publish methods so that configuration changes go through
 * configChangeDispatcher.
 */
@Slf4j
@Service
public class EnvironmentServiceV2 extends EnvironmentsServiceImpl {

  // Backoffice metrics constants
  private static final String BACKOFFICE_METRIC_NAME = "jfac_stage_action";
  /**
   * The three action strings serve as case labels in logApptrustStageActivity, are compared in
   * logBackofficeMetric and are sent as the "action" metric label, so changing a value changes all
   * three.
   */
  private static final String ACTION_CREATE = "create";
  private static final String ACTION_UPDATE = "update";
  private static final String ACTION_DELETE = "delete";
  /**
   * Metric name used only by setDependabotConfig, which sends +1 or -1 under it with no labels.
   */
  private static final String FEATURE_DEPENDABOT = "jfac_github_dependabot_integration";

  private final EnvironmentsStorage storage;
  private final RolesStorageService rolesStorageService;
  private final ProjectResourcesStorage projectResourcesStorage;
  private final EnvironmentsMapper mapper;
  private final ProjectsStorageService projectsStorageService;
  private final ProjectsV2SecurityChangeDispatcher<EnvironmentModel> securityChangeDispatcher;
  private final ProjectFeatureAdoption projectFeatureAdoption;
  private final ProjectsV2ConfigChangeDispatcher configChangeDispatcher;
  private final AccessBackofficeMetricsService accessBackofficeMetricsService;
  private final ApptrustService apptrustService;
  private final AuthorizationService authorizationService;

  public EnvironmentServiceV2(
      ProjectRepository repository,
      ApplicationEventPublisher publisher,
      InternalConfigurationServicePool servicePool,
      EnvironmentsStorage storage,
      RolesStorageService rolesStorageService,
      ProjectResourcesStorage projectResourcesStorage,
      EnvironmentsMapper mapper,
      ProjectsStorageService projectsStorageService,
      ProjectFeatureAdoption projectFeatureAdoption,
      ProjectsV2SecurityChangeDispatcher<EnvironmentModel> securityChangeDispatcher,
      ProjectV2EnabledEntitiesUtils enabledEntitiesUtils,
      ProjectsV2ConfigChangeDispatcher configChangeDispatcher,
      LifecycleStorage lifecycleStorage,
      @Lazy AccessBackofficeMetricsService accessBackofficeMetricsService,
      @Lazy ApptrustService apptrustService,
      AuthorizationService authorizationService) {
    super(repository, publisher, servicePool, enabledEntitiesUtils, lifecycleStorage);
    this.storage = storage;
    this.rolesStorageService = rolesStorageService;
    this.projectResourcesStorage = projectResourcesStorage;
    this.mapper = mapper;
    this.projectsStorageService = projectsStorageService;
    this.projectFeatureAdoption = projectFeatureAdoption;
    this.securityChangeDispatcher = securityChangeDispatcher;
    this.configChangeDispatcher = configChangeDispatcher;
    this.accessBackofficeMetricsService = accessBackofficeMetricsService;
    this.apptrustService = apptrustService;
    this.authorizationService = authorizationService;
  }

  @Override
  public EnvironmentEntity createEnvironment(EnvironmentEntity environment) {
    // Overloads without a project key act on the global "default" project.
    return createEnvironment("default", environment);
  }

  @Override
  public EnvironmentEntity createEnvironment(@NotNull String projectKey, EnvironmentEntity environment) {
    try {
      // A caller-supplied id is kept; only a blank one is replaced with a generated id for this
      // project.
      if (StringUtils.isBlank(environment.getId())) {
        environment.setId(generateEnvironmentId(projectKey));
      }
      // Name uniqueness is checked against a wider set than the project's own list; see
      // getEnvironmentModelsForNaming.
      List<EnvironmentModel> environmentModelsWithConflictingNames = getEnvironmentModelsForNaming(projectKey);
      EnvironmentUtils.validateEnvironmentName(
          projectKey,
          environment.getName(),
          mapper.toEntities(environmentModelsWithConflictingNames));
      // This project-only list drives both the limit check and the new stage's position.
      List<EnvironmentModel> environments = storage.list(projectKey);
      ConfigEnvironment environmentConfig =
          configurationServicePool.getInternalConfigurationService().getConfiguration()
              .getEnvironments();
      // With four stages already stored, 5 is checked against the global limit for "default" and
      // against the per-project limit for any other key.
      EnvironmentUtils.validateLimit(environments.size() + 1,
          isDefault(projectKey) ? environmentConfig.getGlobalLimit() : environmentConfig.getProjectLimit());
      // The order equals the count before the insert, so a new stage goes after the existing ones,
      // for example order 4 when four exist.
      environment.setOrder(environments.size());
      EnvironmentUtils.validateCategory(environment.getCategory(), configurationServicePool);
      EnvironmentModel environmentModel = storage.create(projectKey, mapper.toModel(environment));
      // Environment, configuration, security and adoption events are sent only when V2 entities
      // are enabled for this project. The metric and apptrust logging below run either way.
      if (isEntityV2Enabled(projectKey)) {
        publishEnvChanged(projectKey, environment.getId(), ProjectEnvChangeType.ADD);
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT,
            ProjectEntityType.ENVIRONMENT, Set.of(environment.getName()));
        // There is no previous state on create, so the old model is null.
        notifyOnChange(SecurityChangeType.add, null, environmentModel, projectKey);
        projectFeatureAdoption.trackAdoptionIncrease(ProjectEntityType.ENVIRONMENT, "environments", true,
            projectKey, "create");
      }

      EnvironmentEntity createdEntity = mapper.toEntity(environmentModel);
      // Runs after the stage is stored; a metric failure is only logged.
      logBackofficeMetric(environmentModel, ACTION_CREATE);

      // Log to apptrust using centralized action handler
      logApptrustStageActivity(ACTION_CREATE, createdEntity, projectKey, "success");

      return createdEntity;
    } catch (Exception e) {
      // Log failure to apptrust before rethrowing
      logApptrustStageActivity(ACTION_CREATE, environment, projectKey, "failure");
      // The catch wraps every step, the publishing ones included. logApptrustStageActivity
      // swallows its own errors, so the original exception is the one rethrown.
      throw e;
    }
  }

  /**
   * For "default" every stored stage from every project is returned, since a new global name can
   * clash with any project's stage. For other keys the project's stages are returned with the
   * global ones appended.
   */
  private List<EnvironmentModel> getEnvironmentModelsForNaming(String projectKey) {
    // This is because we should apply unique name restriction for project envs and global envs for project
    List<EnvironmentModel> environmentModelsWithConflictingNames;
    if ("default".equals(projectKey)) {
      environmentModelsWithConflictingNames = storage.getAll();
    } else {
      environmentModelsWithConflictingNames = storage.list(projectKey);
      environmentModelsWithConflictingNames.addAll(storage.list("default"));
    }
    return environmentModelsWithConflictingNames;
  }

  @Override
  public List<EnvironmentEntity> getEnvironments() {
    return mapper.toEntities(storage.list());
  }

  @Override
  public List<EnvironmentEntity> getEnvironments(String projectKey) {
    return mapper.toEntities(storage.list(projectKey));
  }

  public List<EnvironmentEntity> getEnvironmentsWithCustomData(String projectKey, boolean includeGlobal) {
    // Passes includeGlobal through with the third flag set, the same call getDependabotConfig
    // makes before reading custom data.
    return mapper.toEntities(storage.list(projectKey, includeGlobal, true));
  }

  @Override
  public EnvironmentEntity renameEnvironment(String currName, String newName) {
    return renameEnvironment("default", currName, newName);
  }

  @Override
  public EnvironmentEntity renameEnvironment(String projectKey, String currName, String newName) {
    // The request carries only a name, so updateEnvironment keeps the current category, which is
    // null here.
    EnvironmentEntity updateStageRequest = EnvironmentEntity.builder().name(newName).build();
    return updateEnvironment(projectKey, currName, updateStageRequest);
  }

  @Override
  public EnvironmentEntity updateEnvironment(String projectKey, String name, EnvironmentEntity updateEnvironment) {
    // Stays null until the lookup succeeds. A failure in the predefined-name check or the lookup
    // is therefore rethrown without an apptrust failure entry.
    EnvironmentModel currentEnvironment = null;
    try {
      // The check runs on the current name, so predefined stages cannot be changed through this
      // path.
      EnvironmentUtils.validateEnvironmentNameIsNotPredefined(name);

      // Only stages this storage finds under this project key and name can be updated. A missing
      // stage raises NotFoundException.
      EnvironmentModel originalEnvironment = storage
          .get(projectKey, name)
          .orElseThrow(() -> new NotFoundException("Environment not found"));

      currentEnvironment = originalEnvironment;

      // toBuilder starts from the stored stage, so any field not set below keeps its stored value.
      EnvironmentModel.EnvironmentModelBuilder updateEnvironmentModelBuilder = originalEnvironment.toBuilder();
      StageCategory category = updateEnvironment.getCategory();
      // A null category keeps the existing one. A non-null one must pass the same validation used
      // on create.
      if (category != null) {
        EnvironmentUtils.validateCategory(category, configurationServicePool);
        updateEnvironmentModelBuilder.category(category);
      }

      // A null name keeps the current one. As in create, a project rename is checked against that
      // project's own stages and the global ones.
      boolean updateName = updateEnvironment.getName() != null;
      if (updateName) {
        List<EnvironmentModel> projectEnvironmentModels = getEnvironmentModelsForNaming(projectKey);
        EnvironmentUtils.validateEnvironmentName(
            projectKey,
            updateEnvironment.getName(),
            mapper.toEntities(projectEnvironmentModels));
        updateEnvironmentModelBuilder.name(updateEnvironment.getName());
      }

      EnvironmentModel updateEnvironmentModel = updateEnvironmentModelBuilder.build();
      // The storage update is keyed by the old name, because the model may already hold the new
      // name.
      EnvironmentModel result = storage.update(projectKey, name, updateEnvironmentModel);
      // Every change here has entity type PROJECT and names the project itself, so listeners
      // reload the whole project rather than one stage.
      if (isEntityV2Enabled(projectKey)) {
        // Send a project update event; for the global project, send one for every project
        List<ProjectConfigChange> changes = List.of(ProjectConfigChange.builder()
            .projectKey(projectKey)
            .v2Only(enabledEntitiesUtils.isV2Only())
            .type(ProjectConfigChangeType.UPSERT)
            .entityType(ProjectEntityType.PROJECT)
            .entityNames(Collections.singleton(projectKey))
            .build());
        // For "default" the single change is replaced, not added to: one change per project
        // returned by projectsStorageService, so three projects give three changes.
        if ("default".equals(projectKey)) {
          changes = projectsStorageService.getAll()
              .stream()
              .map(ProjectModel::projectKey)
              .map(key -> ProjectConfigChange.builder()
                  .projectKey(key)
                  .v2Only(enabledEntitiesUtils.isV2Only())
                  .type(ProjectConfigChangeType.UPSERT)
                  .entityType(ProjectEntityType.PROJECT)
                  .entityNames(Collections.singleton(key))
                  .build())
              .toList();
        }
        publishConfigurationChanges(changes);
        // Unlike create and delete, both the old and new models are real stages here.
        notifyOnChange(SecurityChangeType.update, currentEnvironment, result, projectKey);
      }

      EnvironmentEntity updatedEntity = mapper.toEntity(result);
      logBackofficeMetric(result, ACTION_UPDATE);

      // Log to apptrust using centralized action handler
      logApptrustStageActivity(ACTION_UPDATE, updatedEntity, projectKey, "success");

      return updatedEntity;
    } catch (Exception e) {
      // Log failure to apptrust before rethrowing
      if (currentEnvironment != null) {
        // The request entity is logged, not the stored one, so a category-only update logs a null
        // name, and the category shows as "unknown" when none was sent.
        logApptrustStageActivity(ACTION_UPDATE, updateEnvironment, projectKey, "failure");
      }
      throw e;
    }
  }

  @Override
  public void deleteEnvironment(EnvironmentEntity environment) {
    deleteEnvironment("default", environment);
  }

  @Override
  public void deleteEnvironment(String projectKey, EnvironmentEntity environment) {
    try {
      // storage.delete returns the removed model. Its environment key identifies the stage in the
      // environment-change event.
      EnvironmentModel environmentModel = storage.delete(projectKey, environment.getName());
      publishEnvChanged(projectKey, environmentModel.getEnvironmentKey(), ProjectEnvChangeType.REMOVE);
      publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE,
          ProjectEntityType.ENVIRONMENT,
          Collections.singleton(environment.getName()));
      // Security listeners get the caller's project key, with an empty model as the new state.
      notifyOnChange(SecurityChangeType.delete, environmentModel, EnvironmentModel.builder().build(), projectKey);
      // Mirrors the adoption increase made on create, with the same entity type and feature name.
      projectFeatureAdoption.trackAdoptionDecrease(ProjectEntityType.ENVIRONMENT, "environments", true,
          projectKey, "delete");
      logBackofficeMetric(environmentModel, ACTION_DELETE);

      // Log to apptrust using centralized action handler
      logApptrustStageActivity(ACTION_DELETE, environment, projectKey, "success");
    } catch (Exception e) {
      // Log failure to apptrust before rethrowing
      logApptrustStageActivity(ACTION_DELETE, environment, projectKey, "failure");
      throw e;
    }
  }

  @Override
  public void reOrderEnvironments(List<EnvironmentEntity> environments) {
    // The global reorder always publishes a project-level UPSERT for "default". The per-project
    // overload publishes only when V2 is enabled.
    storage.reorder(mapper.toModels(environments));
    publishConfigurationChange("default", ProjectConfigChangeType.UPSERT,
        ProjectEntityType.PROJECT, Collections.singleton("default"));
  }

  @Override
  public void reOrderEnvironments(String projectKey, List<EnvironmentEntity> environments) {
    storage.reorder(projectKey, mapper.toModels(environments));
    if (isEntityV2Enabled(projectKey)) {
      publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT,
          ProjectEntityType.PROJECT, Collections.singleton(projectKey));
    }
  }

  @Override
  public Map<String, String> getAllowedEnvIdMap(String projectKey) {
    List<EnvironmentEntity> globalEnvironmentEntities = mapper.toEntities(storage.list("default"));
    if (isDefault(projectKey)) {
      return globalEnvironmentEntities.stream()
          .collect(
              Collectors.toMap(
                  EnvironmentEntity::getId,
                  EnvironmentEntity::getName));
    }
    List<EnvironmentEntity> environmentEntities = mapper.toEntities(storage.list(projectKey));
    environmentEntities.addAll(globalEnvironmentEntities);
    return environmentEntities.stream()
        .distinct()
        .collect(Collectors.toMap(EnvironmentEntity::getId, EnvironmentEntity::getName));
  }

  /**
   * Only called with SecurityChangeType.add, update or delete, each from its matching method.
   */
  private void notifyOnChange(
      SecurityChangeType changeType,
      EnvironmentModel oldEntity,
      EnvironmentModel entity,
      String projectKey) {
    // On delete the removed stage is sent as the current entity instead of the empty model the
    // delete path passes, so listeners can read its environment key.
    EnvironmentModel entityToSend = SecurityChangeType.delete == changeType ? oldEntity : entity;
    securityChangeDispatcher.notifyOnSecurityChange(
        SecurityEntityType.environments, changeType, oldEntity, entityToSend, projectKey,
        EnvironmentModel::getEnvironmentKey);
  }

  /**
   * Scope decides which lists are gathered. Null takes global and, for any key but "default",
   * project stages. GLOBAL takes global stages only. Any other scope takes project stages only.
   * Global entries always come first, and the category filter runs last on the combined list.
   */
  public List<EnvironmentDetailsEntity> getFilteredEnvironmentsWithUsage(String projectKey, EnvironmentSearchFilters filters) {
    validateEnvironmentSearchFilters(projectKey, filters);
    List<EnvironmentDetailsEntity> envsWithUsage = new ArrayList<>();

    // Check if global environments should be included
    boolean includeGlobalScope =
        filters.getScope() == null || filters.getScope().equals(ProjectScope.GLOBAL);
    if (includeGlobalScope) {
      List<EnvironmentDetailsEntity> globalEnvsUsage = getGlobalEnvsWithUsage(projectKey);
      envsWithUsage.addAll(globalEnvsUsage);
    }

    // Check if project environments should be included
    boolean includeProjectScope =
        !projectKey.equals("default")
            && (filters.getScope() == null
                || !filters.getScope().equals(ProjectScope.GLOBAL));
    if (includeProjectScope) {
      List<EnvironmentDetailsEntity> projectEnvsUsage = getProjectEnvsWithUsageForProject(projectKey);
      envsWithUsage.addAll(projectEnvsUsage);
    }

    if (filters.getCategory() != null) {
      envsWithUsage =
          envsWithUsage.stream()
              .filter(env -> env.getEnvironment().getCategory().equals(filters.getCategory()))
              .collect(Collectors.toList());
    }
    return envsWithUsage;
  }

  private static void validateEnvironmentSearchFilters(
      String projectKey, EnvironmentSearchFilters filters) {
    // Explicit PROJECT scope on "default" is rejected, because the global project has no project
    // stages to list.
    boolean isDefaultProject = projectKey.equals("default");
    boolean hasExplicitProjectScope =
        filters.getScope() != null && filters.getScope().equals(ProjectScope.PROJECT);
    if (isDefaultProject && hasExplicitProjectScope) {
      throw new IllegalArgumentException(
          "Project key must be provided when scope is `" + ProjectScope.PROJECT.getKey() + "`");
    }
  }

  // Get usage of global stages of default project
  @Override
  public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsage() {
    // Usage of the global stages is computed for the "default" project itself.
    return getGlobalEnvsWithUsage("default");
  }

  // Get usage of global stages of specific project
  @Override
  public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsageForProject(String projectKey) {
    // Lists the same global stages, but usage is counted within the given project.
    return getGlobalEnvsWithUsage(projectKey);
  }

  // Get usage of project stages
  @Override
  public List<EnvironmentDetailsEntity> getProjectEnvsWithUsageForProject(String projectKey) {
    return getEnvironmentUsageForProject(projectKey, getEnvironments(projectKey));
  }

  @Override
  public EnvironmentDetailsEntity getEnvironmentWithUsage(String projectKey, String name) {
    // storage.get is used directly, not the usage lists, so one lookup finds either a project or a
    // global stage.
    Optional<EnvironmentModel> environmentModel = storage.get(projectKey, name);
    if (environmentModel.isEmpty()) {
      throw new NotFoundException("Environment not found: " + name);
    }
    EnvironmentModel envModel = environmentModel.get();
    // Usage is computed under the stored model's own project key rather than the argument.
    List<EnvironmentDetailsEntity> environmentDetailsEntities = getEnvironmentUsageForProject(
        envModel.getProjectKey(), List.of(mapper.toEntity(envModel)));
    if (environmentDetailsEntities.isEmpty()) {
      throw new NotFoundException("Environment not found: " + name);
    }
    return environmentDetailsEntities.getFirst();
  }

  private List<EnvironmentDetailsEntity> getGlobalEnvsWithUsage(String projectKey) {
    // Global stages are always read from "default", while usage is scoped to the caller's project
    // key.
    List<EnvironmentEntity> environments = getEnvironments("default");
    return getEnvironmentUsageForProject(projectKey, environments);
  }

  /**
   * Each stage costs three storage lookups, keyed by the stage id, so n stages make 3n calls.
   */
  private List<EnvironmentDetailsEntity> getEnvironmentUsageForProject(
      String projectKey, List<EnvironmentEntity> environments) {
    return environments.stream()
        .map(
            env -> {
              EnvironmentDetailsEntity projectRolesUsingEnv =
                  rolesStorageService.getProjectRoles(projectKey, env.getId());
              EnvironmentDetailsEntity projectResourcesUsingEnv =
                  projectResourcesStorage.getProjectResourcesUsedByEnv(
                      projectKey, ResourceType.REPO, env.getId());
              EnvironmentDetailsEntity lifecyclesUsingStage = lifecycleStorage.getLifecyclesUsingStage(projectKey, env.getId());
              // The three usedInProjects maps are merged in order roles, repositories, lifecycles.
              // A later map overwrites an earlier one on the same key: roles {a:x} and repos {a:y}
              // give {a:y}. The merge goes into a fresh HashMap so the lookup results are not
              // written to.
              Map<String, String> usedInProjects = new HashMap<>(projectRolesUsingEnv.getUsedInProjects());
              usedInProjects.putAll(projectResourcesUsingEnv.getUsedInProjects());
              usedInProjects.putAll(lifecyclesUsingStage.getUsedInProjects());
              return EnvironmentDetailsEntity.builder()
                  .environment(env)
                  .roles(projectRolesUsingEnv.getRoles())
                  .repos(projectResourcesUsingEnv.getRepos())
                  .usedInProjects(usedInProjects)
                  .usedInLifecycles(lifecyclesUsingStage.getUsedInLifecycles())
                  .build();
            })
        .toList();
  }

  /**
   * Routes single configuration changes from both this class and its parent through the
   * dispatcher.
   */
  @Override
  protected void publishConfigurationChange(
      String projectKey, ProjectConfigChangeType changeType, ProjectEntityType entityType, Set<String> data) {
    configChangeDispatcher.publishConfigurationChange(projectKey, changeType, entityType, data);
  }

  /**
   * Batched changes are dispatched with ENVIRONMENT as the entity type, even though each change
   * names PROJECT.
   */
  @Override
  protected void publishConfigurationChanges(List<ProjectConfigChange> changes) {
    configChangeDispatcher.publishConfigurationChanges(changes, ProjectEntityType.ENVIRONMENT);
  }

  /**
   * Sets Dependabot config for the default project and PROD environment.
   * Also sends an analytics event with +1 when enabled or -1 when disabled.
   */
  public void setDependabotConfig(boolean dependabotEnabled) {
    // The storage write comes first, then the UPSERT for PROD in "default". Neither is inside the
    // try, so their failures reach the caller.
    storage.addDependabotConfig(dependabotEnabled);

    String defaultProjectKey = "default";
    String envKey = "PROD";
    configChangeDispatcher.publishConfigurationChange(
        defaultProjectKey,
        ProjectConfigChangeType.UPSERT,
        ProjectEntityType.ENVIRONMENT,
        Set.of(envKey));

    // Determine delta value: +1 for enabling, -1 for disabling
    int delta = dependabotEnabled ? 1 : -1;

    // Analytics event
    try {
      accessBackofficeMetricsService.logMetric(FEATURE_DEPENDABOT, delta, Map.of());
      log.info("Tracked Dependabot metric (value: {})", delta);
    } catch (Exception e) {
      log.warn("Failed to track Dependabot metric", e);
    }
  }

  /**
   * Gets Dependabot config for the PROD environment.
   */
  public Map<String, String> getDependabotConfig() {
    // The match on "PROD" is exact and case-sensitive. If no such global stage exists,
    // orElseThrow() raises NoSuchElementException.
    EnvironmentModel model = storage.list("default", true, true)
        .stream()
        .filter(env -> env.getName().equals("PROD"))
        .findFirst()
        .orElseThrow();
    return model.getCustomData().toMapOfStrings();
  }

  /**
   * Logs stage lifecycle metrics to backoffice.
   *
   * @param environmentModel the environment model
   * @param action           the action (create, update, delete)
   */
  private void logBackofficeMetric(EnvironmentModel environmentModel, String action) {
    // Create counts +1, delete -1 and update 0, so summing values tracks the net number of stages
    // per label set.
    long value = 0;
    if (Objects.equals(action, ACTION_CREATE)) {
      value = 1L;
    } else if (Objects.equals(action, ACTION_DELETE)) {
      value = -1L;
    }
    // Map.of rejects null values, so every label, including the category key, must be non-null.
    // The stage is already stored, changed or deleted here, so a metric failure is only logged.
    try {
      // The scope label is derived from the project key, so global and project stages are told
      // apart without a separate field.
      Map<String, String> labels = Map.of(
          "project_key", environmentModel.getProjectKey(),
          "stage_id", environmentModel.getName(),
          "scope", ProjectScope.fromProjectKey(environmentModel.getProjectKey()).getKey(),
          "stage_category", environmentModel.getCategory().getKey(),
          "action", action
      );
      accessBackofficeMetricsService.logMetric(BACKOFFICE_METRIC_NAME, value, labels);
    } catch (Exception e) {
      log.warn("Failed to log backoffice stage metric", e);
    }
  }

  /**
   * Gets the current authenticated user name
   */
  private String getCurrentUser() {
    // Falls back to "unknown" when no logged-in name is available, so activity entries always
    // carry a user string.
    return authorizationService.getLoggedInName().orElse("unknown");
  }

  /**
   * Logs stage activity to apptrust
   *
   * @param action The action (create, update, delete)
   * @param environmentEntity The environment entity
   * @param projectKey The project key
   * @param result The result (success or failure)
   */
  private void logApptrustStageActivity(String action, EnvironmentEntity environmentEntity,
                                        String projectKey, String result) {
    // Anything thrown here, including by getCurrentUser or the request factory, is logged at debug
    // level only, so apptrust logging never changes the caller's outcome.
    try {
      String categoryKey = environmentEntity.getCategory() != null ?
          environmentEntity.getCategory().getKey() : "unknown";
      String stageName = environmentEntity.getName();
      ActivityLogRequestModel request;

      switch (action) {
        case ACTION_CREATE:
          request = ActivityLogRequestFactory.createStageRequest(
              getCurrentUser(), stageName, categoryKey, projectKey, result);
          break;
        case ACTION_UPDATE:
          // The update request takes one more argument than create and delete; null is passed for
          // it.
          request = ActivityLogRequestFactory.updateStageRequest(
              getCurrentUser(), stageName, categoryKey, projectKey, null, result);
          break;
        case ACTION_DELETE:
          request = ActivityLogRequestFactory.deleteStageRequest(
              getCurrentUser(), stageName, categoryKey, projectKey, result);
          break;
        default:
          // An action other than the three constants sends nothing and returns after a warning.
          log.warn("Unknown apptrust stage action: {}", action);
          return;
      }

      apptrustService.addActivityLog(request);
    } catch (Exception e) {
      log.debug("Failed to log apptrust {} stage activity, for environment: {}", action, environmentEntity, e);
    }
  }
}

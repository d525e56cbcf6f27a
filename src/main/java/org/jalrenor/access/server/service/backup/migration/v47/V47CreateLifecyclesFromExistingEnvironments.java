/*
 * Builds a new "lifecycles" list in an imported JSON config from its "projects" and "environments"
 * entries. convert reads both entries into models and requires a "default" project whose
 * environments form the global list. It checks that each predefined environment name from
 * EnvironmentUtils is among those global environments and throws if one is missing. For each
 * project it calls createLifecycleForProject with that project's own environments and the shared
 * global list. Each lifecycle gets a promote category with the project's environments followed by
 * the non-PROD global ones, and a release category holding PROD when it is found. The list is
 * turned into plain maps and lists with ObjectMapper and written over any existing "lifecycles".
 */
package org.jalrenor.access.server.service.backup.migration.v47;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.access.server.service.lifecycles.LifecycleCategoryModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleStageModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * This migration creates lifecycles from existing environments for all projects.
 * It creates:
 * - One lifecycle per project
 * - Promote category with the project's environments followed by the global environments other than PROD, in order
 * - Release category with the global PROD environment
 */
@Slf4j
public class V47CreateLifecyclesFromExistingEnvironments implements JsonConfigConverter {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Key under which the lifecycle list is checked and later replaced.
     */
    private static final String lifecyclesKeyProp = "lifecycles";

    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig config) {
        log.info("Starting migration to create lifecycles from existing environments");

        // Check if lifecycles already exist in the configuration
        Object currentLifecycles = config.get(lifecyclesKeyProp);
        // Existing lifecycles only cause a warning; the set at the end overwrites them.
        if (currentLifecycles != null) {
            if (!((List<?>)currentLifecycles).isEmpty()) {
                log.warn("Lifecycles already exist. Ignoring them and re-creating lifecycles from environments");
            }
        }

        // Extract projects and environments from the configuration
        List<ProjectModel> projects = extractProjects(config);
        List<EnvironmentModel> environments = extractEnvironments(config);

        // Returning here, and at the other early returns, happens before the set, so the config
        // and any existing lifecycles stay unchanged.
        if (projects.isEmpty()) {
            log.info("No projects found, skipping lifecycle migration");
            return;
        }

        // Find default project
        ProjectModel defaultProject = projects.stream()
                .filter(p -> "default".equals(p.projectKey()))
                .findFirst()
                .orElse(null);

        // The project key must equal "default" exactly, because its environments are the ones
        // treated as global.
        if (defaultProject == null) {
            log.info("Default project not found, skipping lifecycle migration");
            return;
        }

        // Get all global environments (default project environments)
        List<EnvironmentModel> globalEnvironments = environments.stream()
                .filter(env -> "default".equals(env.getProjectKey()))
                .sorted(Comparator.comparingInt(EnvironmentModel::getOrder))
                .collect(Collectors.toList());

        // Global environments are sorted by their order value, and the sort keeps input order for
        // ties; for example, DEV order 1, QA order 2 and PROD order 3 stay in that order.
        if (globalEnvironments.isEmpty()) {
            log.info("No global environments found, skipping lifecycle migration");
            return;
        }

        log.debug("Found {} global environments: {}", 
                 globalEnvironments.size(),
                 globalEnvironments.stream().map(EnvironmentModel::getName).collect(Collectors.toList()));

        // Validate predefined environments
        for (EnvironmentEntity predefinedEnv : EnvironmentUtils.PRE_DEFINED_ENV_NAMES) {
            // Names are compared exactly. A missing predefined name aborts the whole migration
            // with an exception before the config is modified.
            boolean found = globalEnvironments.stream()
                    .anyMatch(env -> env.getName().equals(predefinedEnv.getName()));
            if (!found) {
                log.error("Predefined environment '{}' not found in global environments", predefinedEnv.getName());
                throw new IllegalStateException("Expected predefined environment '" + predefinedEnv.getName() + "' to exist in global environments");
            }
        }

        // Create lifecycles array for all projects
        List<LifecycleModel> lifecyclesArray = new ArrayList<>();
        // One timestamp is taken once, so every lifecycle, and each stage in it, gets the same
        // created and modified value.
        long now = System.currentTimeMillis();

        // Process each project
        for (ProjectModel project : projects) {
            log.debug("Processing project: {}", project.projectKey());

            // Get environments for this specific project
            List<EnvironmentModel> projectEnvironments = new ArrayList<>();
            // The default project gets no project-level environments, so its lifecycle holds only
            // the global ones.
            if (!"default".equals(project.projectKey())) {
                // Only environments whose projectKey equals this project's key are selected,
                // sorted by their order value.
                projectEnvironments = environments.stream()
                        .filter(env -> project.projectKey().equals(env.getProjectKey()))
                        .sorted(Comparator.comparingInt(EnvironmentModel::getOrder))
                        .collect(Collectors.toList());
                
                log.debug("Found {} project-level environments for project '{}': {}", 
                         projectEnvironments.size(), project.projectKey(),
                         projectEnvironments.stream().map(EnvironmentModel::getName).collect(Collectors.toList()));
            }

            // Create lifecycle for this project
            LifecycleModel lifecycle = createLifecycleForProject(project.projectKey(), projectEnvironments, globalEnvironments, now);
            // One lifecycle is added per entry in the projects list, in list order, so a repeated
            // project key yields a repeated lifecycle.
            lifecyclesArray.add(lifecycle);
            
            log.debug("Completed lifecycle creation for project: {}", project.projectKey());
        }

        // Add lifecycles to the configuration
        config.set(lifecyclesKeyProp, objectMapper.convertValue(lifecyclesArray, List.class));

        log.info("Successfully completed lifecycle migration for {} projects", projects.size());
    }

    @SuppressWarnings("unchecked")
    private List<ProjectModel> extractProjects(JsonConfig config) {
        List<ProjectModel> projects = new ArrayList<>();
        Object projectsNode = config.get("projects");
        if (projectsNode != null) {
            List<?> projectList = (List<?>) projectsNode;
            for (Object projectObj : projectList) {
                ProjectModel project;
                // Entries may already be ProjectModel objects or raw maps; from a map only
                // "projectKey" is copied.
                if (projectObj instanceof ProjectModel) {
                    project = (ProjectModel) projectObj;
                } else {
                    // Handle case where projectObj is a Map
                    Map<String, Object> projectMap = (Map<String, Object>) projectObj;
                    project = ProjectModel.builder()
                            .projectKey((String) projectMap.get("projectKey"))
                            .build();
                }
                projects.add(project);
            }
        }
        return projects;
    }

    @SuppressWarnings("unchecked")
    private List<EnvironmentModel> extractEnvironments(JsonConfig config) {
        List<EnvironmentModel> environments = new ArrayList<>();
        Object environmentsNode = config.get("environments");
        if (environmentsNode != null) {
            List<Map<String, Object>> envList = (List<Map<String, Object>>) environmentsNode;
            for (Map<String, Object> envNode : envList) {
                // Handle category field that could be either StageCategory enum or String
                Object categoryObj = envNode.get("category");
                StageCategory category;
                // The category may arrive as the enum itself or as a string, which is converted
                // with StageCategory.fromValue.
                if (categoryObj instanceof StageCategory) {
                    category = (StageCategory) categoryObj;
                } else {
                    category = StageCategory.fromValue((String) categoryObj);
                }
                
                // Only the key, name, project key, order and category are carried into the model;
                // other fields in the node are ignored.
                EnvironmentModel envModel = EnvironmentModel.builder()
                        .environmentKey((String) envNode.get("environmentKey"))
                        .name((String) envNode.get("name"))
                        .projectKey((String) envNode.get("projectKey"))
                        .order((Integer) envNode.get("order"))
                        .category(category)
                        .build();
                environments.add(envModel);
            }
        }
        return environments;
    }

    private LifecycleModel createLifecycleForProject(String projectKey, List<EnvironmentModel> projectEnvironments, 
                                                   List<EnvironmentModel> globalEnvironments, long now) {
        
        log.debug("Creating lifecycle for project {} with {} project environments and {} global environments", 
                 projectKey, projectEnvironments.size(), globalEnvironments.size());

        // Start with project-level environments (they come first)
        List<EnvironmentModel> promoteEnvironments = new ArrayList<>(projectEnvironments);

        // Stays null unless a global environment is named exactly "PROD"; if several are, the last
        // one in sorted order wins.
        EnvironmentModel prodEnvironment = null;

        // Add global environments: PROD goes to release, others go to promote
        for (EnvironmentModel env : globalEnvironments) {
            if ("PROD".equals(env.getName())) {
                prodEnvironment = env;
            } else {
                promoteEnvironments.add(env);
            }
        }
        
        log.debug("Final ordered promote environments for lifecycle: {}", 
                 promoteEnvironments.stream().map(EnvironmentModel::getName).collect(Collectors.toList()));

        // Create lifecycle stages for promote category
        List<LifecycleStageModel> promoteStagesArray = new ArrayList<>();
        // Ordinals restart at 0 and run without gaps, whatever the source order values are. For
        // example, a project environment A with global DEV, QA and PROD gives promote stages A=0,
        // DEV=1, QA=2, and PROD=0 in release.
        int ordinal = 0;
        for (EnvironmentModel env : promoteEnvironments) {
            LifecycleStageModel stage = LifecycleStageModel.builder()
                    .stageName(env.getName())
                    .projectKey(env.getProjectKey())
                    .ordinal(ordinal)
                    .created(now)
                    .modified(now)
                    .build();
            promoteStagesArray.add(stage);
            log.debug("Created lifecycle stage for environment {} with ordinal {}", env.getName(), ordinal);
            ordinal++;
        }

        // Create categories
        List<LifecycleCategoryModel> lifecycleCategories = new ArrayList<>();
        
        // Promote category
        LifecycleCategoryModel lifecyclePromoteCategory = LifecycleCategoryModel.builder()
                .category(StageCategory.PROMOTE)
                .stages(promoteStagesArray)
                .build();
        lifecycleCategories.add(lifecyclePromoteCategory);

        // Release category (add PROD environment if it exists)
        if (prodEnvironment != null) {
            // The release category always holds exactly one stage, PROD, with ordinal 0.
            LifecycleCategoryModel lifecycleReleaseCategory = LifecycleCategoryModel.builder()
                    .category(StageCategory.RELEASE)
                    .stages(List.of(LifecycleStageModel.builder()
                            .stageName(prodEnvironment.getName())
                            .projectKey(prodEnvironment.getProjectKey())
                            .ordinal(0)
                            .created(now)
                            .modified(now)
                            .build()))
                    .build();
            lifecycleCategories.add(lifecycleReleaseCategory);
            
            log.debug("Added PROD environment in lifecycle release category");
        } else {
            // Without PROD the lifecycle is still built, with only the promote category.
            log.warn("No PROD environment found for project {}", projectKey);
        }

        // Create lifecycle
        LifecycleModel lifecycle = LifecycleModel.builder()
                .projectKey(projectKey)
                .categories(lifecycleCategories)
                .created(now)
                .modified(now)
                .build();

        log.debug("Successfully created lifecycle for project {}", projectKey);
        return lifecycle;
    }
}

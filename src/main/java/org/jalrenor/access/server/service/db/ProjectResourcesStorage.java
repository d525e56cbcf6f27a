/*
 * Declares storage for project resources. It covers lookups by name and type, by project, by
 * environment and by project id, upserts and deletes scoped by project key, sharing with one
 * project or with all projects, moves between projects, and federated create and update calls.
 * Through Backupable its content is typed as a list of ProjectResourceModel. Inputs come either as
 * maps from a string key to ProjectResourcesEntity or as lists of ProjectResourceModel.
 */
package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.NonNull;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.projects.MoveResourcesRequest;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.access.server.service.projects.ShareResourcesRequest;

/**
 * Storage of project resources, their environments and their sharing with other projects.
 */
public interface ProjectResourcesStorage extends Backupable<List<ProjectResourceModel>> {

    /**
     * The lookup key is the pair of type and name, with no project key. The Optional return lets a
     * caller handle no match without a null check.
     */
    Optional<ProjectResourceModel> findByNameAndType(ResourceType resourceType, String resourceName);

    List<ProjectResourceModel> upsert(String projectKey, Map<String, ProjectResourcesEntity> projectResources);

    /**
     * Takes the same inputs as the two-argument upsert plus a second map of the same shape,
     * alongside the full one.
     */
    List<ProjectResourceModel> upsert(String projectKey, Map<String, ProjectResourcesEntity> projectResources, Map<String, ProjectResourcesEntity> filteredProjectResources);

    /**
     * Returns an int rather than void, so the caller gets a count back from the deletion.
     */
    int delete(String projectKey, Map<String, ProjectResourcesEntity> resources);

    /**
     * Scoped to one project, unlike the no-argument deleteAll further down.
     */
    void deleteAll(String projectKey);

    void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequests);

    /**
     * This call and removeSharedResourceFromProject both return the resulting
     * ProjectResourceModel.
     */
    ProjectResourceModel shareResourceWithProject(String repoName, ResourceType resourceType, String targetProject, boolean isReadOnly);

    ProjectResourceModel removeSharedResourceFromProject(String repoName, ResourceType resourceType, String targetProject);

    void unshare(String resourceName, ResourceType resourceType);

    /**
     * Takes an Optional lookup result from the caller, so a caller that already ran
     * findByNameAndType can pass that result in.
     */
    ProjectResourceModel shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly, Optional<ProjectResourceModel> existingResource);

    ProjectResourceModel unshareResourceWithAllProjects(String resourceName, ResourceType resourceType);

    Map<String, List<ProjectResourceEntity>> getSharedResources(String projectKey);

    /**
     * Two overloads share this name. This one narrows by project key and ResourceType; the other
     * narrows with a caller-given Predicate over DbProjectResource.
     */
    EnvironmentDetailsEntity getProjectResourcesUsedByEnv(String projectKey, ResourceType resourceType, String environmentKey);

    List<DbProjectResource> getResourcesByEnvironmentId(String environmentKey);

    EnvironmentDetailsEntity getProjectResourcesUsedByEnv(String environmentKey, Predicate<DbProjectResource> filter);

    void moveProjectResources(Collection<MoveResourcesRequest> moveResourcesRequests);

    Map<String, ProjectResourcesEntity> getResources(String projectKey);

    List<ProjectResourceEntity> getResources(@NonNull String projectKey, String resourceType);

    Map<ProjectResourceModel, Set<String>> getSharedResourceProjects(String type, ProjectResourcesEntity resources);

    void validateIsUsedInEnv(String projectKey, String environmentKey);

    /**
     * The result nests environment id, then resource type, then resources. The excluded types come
     * in as strings, while the inner key is the ResourceType enum.
     */
    Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> findByEnvIds(List<Long> envIds, Set<String> excludeResourceTypes, List<Long> projectIds);

    Map<String, ProjectResourceEntity> findResourcesByTypeAndNames(String resourceType, List<String> resourceNames);

    Map<String, String> findProjectsForResources(String resourceType, List<String> resourceName);

    void validateResourcesExist(String projectKey, Map<String, ProjectResourcesEntity> resources);

    void deleteAll();

    /**
     * This call and getEnvironmentsForResource address a resource by its numeric id rather than by
     * name and type.
     */
    Set<String> getProjectsSharedWithResource(long resourceId);

    Set<String> getEnvironmentsForResource(long resourceId);

    /**
     * This call and getRepoGroupsWithRole return numeric ids as a Set<Long>, not names.
     */
    Set<Long> getRepoUsersWithRole(String repoName, String roleName, String resourceType, String projectKey);

    Set<Long> getRepoGroupsWithRole(String repoName, String roleName, String resourceType, String projectKey);

    ProjectResourceModel setEnvironment(String projectKey, ResourceType resourceType, String resourceName, String envName);

    ProjectResourceModel createFederated(String projectKey, ProjectResourceModel resource);

    ProjectResourceModel updateFederated(String projectKey, ProjectResourceModel resource);

    List<ProjectResourceModel> createFederatedBatch(String projectKey, List<ProjectResourceModel> resources);

    List<ProjectResourceModel> updateFederatedBatch(String projectKey, List<ProjectResourceModel> resources);

    List<ProjectResourceModel> getAll();

    List<ProjectResourceModel> getByProjectKey(String projectKey);

    void delete(String projectKey, ResourceType type, String name);

    /**
     * This call and getSharedResourcesByProjectIds are batch forms keyed by numeric project id,
     * for reading many projects in one call.
     */
    Map<Long, Map<String, ProjectResourcesEntity>> getResourcesByProjectIds(Collection<Long> projectIds);

    Map<Long, Map<String, List<ProjectResourceEntity>>> getSharedResourcesByProjectIds(Collection<Long> projectIds);
}


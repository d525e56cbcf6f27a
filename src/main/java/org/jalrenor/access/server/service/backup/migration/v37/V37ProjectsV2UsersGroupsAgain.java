/*
 * Builds the project_users and project_groups entries of the JSON config from the user and group
 * membership maps held on the project entities that ProjectsMigrationUtils extracts. One helper
 * gathers both lists, pairing each membership with its project key and map key through the mapper.
 * Each list is written as Jackson maps only when it is non-empty, so an empty list leaves the
 * existing entry as it was.
 */
package org.jalrenor.access.server.service.backup.migration.v37;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.db.ProjectMembershipContext;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.mapstruct.factory.Mappers;

/**
 * Rebuilds the project users and groups from the memberships held by the project entities.
 */
public class V37ProjectsV2UsersGroupsAgain implements JsonConfigConverter {
    private static final ProjectV2MembersMapper mapper = Mappers.getMapper(ProjectV2MembersMapper.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @SuppressWarnings("unchecked")
    @Override
    public void convert(JsonConfig config) {
        // extractProjectEntities is called twice, once per membership kind, and the per-project
        // lists are flattened into one.
        List<ProjectMembershipModel> users = ProjectsMigrationUtils
                .extractProjectEntities(config, this::extractUsers)
                .stream()
                .flatMap(Collection::stream)
                .toList();

        List<ProjectMembershipModel> groups = ProjectsMigrationUtils
                .extractProjectEntities(config, this::extractGroups)
                .stream()
                .flatMap(Collection::stream)
                .toList();

        // The two entries are handled independently, so users can be written while groups are
        // skipped, and the other way round.
        if (!users.isEmpty()) {
            List<Map> convertedProjectUsers = users
                    .stream()
                    .map(x -> objectMapper.convertValue(x, Map.class))
                    .toList();
            config.set("project_users", convertedProjectUsers);
        }

        if (!groups.isEmpty()) {
            List<Map> convertedProjectGroups = groups
                    .stream()
                    .map(x -> objectMapper.convertValue(x, Map.class))
                    .toList();
            config.set("project_groups", convertedProjectGroups);
        }
    }

    /**
     * Turns a name-to-membership map into models. Each map key becomes the member name in the
     * context, which also carries the project's key and is passed to the mapper together with the
     * membership value. A null map gives an empty list, so a project without users or groups adds
     * nothing.
     */
    private List<ProjectMembershipModel> extractMemberships(ProjectEntity project, Map<String, ProjectMembership> memberships) {
        List<ProjectMembershipModel> models = new ArrayList<>();
        if (memberships != null) {
            memberships.entrySet()
                    .stream()
                    .map(entry -> mapper.toProjectMembershipModel(
                            ProjectMembershipContext
                                    .builder()
                                    .projectKey(project.getProjectKey())
                                    .name(entry.getKey())
                                    .build(),
                            entry.getValue()))
                    .forEach(models::add);
        }
        return models;
    }

    private List<ProjectMembershipModel> extractUsers(ProjectEntity project) {
        return extractMemberships(project, project.getUsers());
    }

    private List<ProjectMembershipModel> extractGroups(ProjectEntity project) {
        return extractMemberships(project, project.getGroups());
    }
}

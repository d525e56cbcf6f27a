/*
 * Walks the projects in the config twice through ProjectsMigrationUtils.extractProjectEntities,
 * once with extractUsers and once with extractGroups, and flattens the per-project results into
 * single lists. Both extractors share extractMemberships, which turns each name-to-membership
 * entry into a ProjectMembershipModel tagged with its project key. Jackson then turns each model
 * into a map before the list is stored, and an empty result writes nothing.
 */
package org.jalrenor.access.server.service.backup.migration.v31;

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
 * Extracts the "users" and "groups" assignments of every project into the global project_users and project_groups lists.
 */
public class V31ProjectsV2UsersGroupsAgain implements JsonConfigConverter {

    /**
     * Created once through the MapStruct factory and shared by every instance of this converter.
     */
    private static final ProjectV2MembersMapper mapper = Mappers.getMapper(ProjectV2MembersMapper.class);
    /**
     * Used only to convert models into maps that the JSON config can store.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * When no project has users, any existing project_users value is kept rather than cleared, and
     * groups behave the same way on their own.
     */
    @Override
    public void convert(JsonConfig config) {
        // Extract all user mappings for PROJECT_USERS_V2
        List<ProjectMembershipModel> users =
                ProjectsMigrationUtils.extractProjectEntities(config, this::extractUsers).stream()
                        .flatMap(Collection::stream)
                        .toList();

        // Extract all group mappings for PROJECT_GROUPS_V2
        List<ProjectMembershipModel> groups =
                ProjectsMigrationUtils.extractProjectEntities(config, this::extractGroups).stream()
                        .flatMap(Collection::stream)
                        .toList();

        // Overwrite the users v2:
        if (!users.isEmpty()) {
            List<Map> convertedProjectUsers =
                    users.stream().map(x -> objectMapper.convertValue(x, Map.class)).toList();
            // Replaces the whole list, so entries already under this key are dropped, not merged.
            config.set("project_users", convertedProjectUsers);
        }

        // Overwrite the groups v2:
        if (!groups.isEmpty()) {
            List<Map> convertedProjectGroups =
                    groups.stream().map(x -> objectMapper.convertValue(x, Map.class)).toList();
            config.set("project_groups", convertedProjectGroups);
        }
    }

    // Generic method to extract memberships for both users and groups
    private List<ProjectMembershipModel> extractMemberships(
            ProjectEntity project, Map<String, ProjectMembership> memberships) {
        List<ProjectMembershipModel> models = new ArrayList<>();
        // A project without a users or groups map contributes nothing.
        if (memberships != null) {
            // The entry key becomes the member name and the value supplies the membership data, so
            // a project p1 with users a and b yields two models, both keyed to p1.
            memberships.entrySet().stream()
                    .map(entry -> mapper.toProjectMembershipModel(
                            ProjectMembershipContext.builder()
                                    .projectKey(project.getProjectKey())
                                    .name(entry.getKey())
                                    .build(),
                            entry.getValue()))
                    .forEach(models::add);
        }
        return models;
    }

    // Extract all user mappings for PROJECT_USERS_V2
    private List<ProjectMembershipModel> extractUsers(ProjectEntity project) {
        return extractMemberships(project, project.getUsers());
    }

    // Extract all group mappings for PROJECT_GROUPS_V2
    private List<ProjectMembershipModel> extractGroups(ProjectEntity project) {
        return extractMemberships(project, project.getGroups());
    }
}

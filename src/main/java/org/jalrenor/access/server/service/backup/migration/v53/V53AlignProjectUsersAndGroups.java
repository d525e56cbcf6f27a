/*
 * Converts the user and group membership maps held by each project into flat lists of member maps,
 * stored under "project_users" and "project_groups". convert passes extractUsers or extractGroups
 * to ProjectsMigrationUtils.extractProjectEntities, which returns a list of lists. setIfNonEmpty
 * flattens that result, turns each model into a map and writes the key only when at least one
 * entry exists. extractMemberships builds each model from the project key and the membership map
 * key.
 */
package org.jalrenor.access.server.service.backup.migration.v53;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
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
 * Converts the user and group memberships of each project into the top-level
 * "project_users" and "project_groups" entries of the config.
 */
public class V53AlignProjectUsersAndGroups implements JsonConfigConverter {

    private static final ProjectV2MembersMapper mapper =
            Mappers.getMapper(ProjectV2MembersMapper.class);
    /**
     * Because nulls are excluded, unset model fields are left out of the converted maps instead of
     * appearing as null values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
                                                            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Override
    public void convert(JsonConfig config) {
        setIfNonEmpty(config, "project_users", ProjectsMigrationUtils.extractProjectEntities(config, this::extractUsers));
        setIfNonEmpty(config, "project_groups", ProjectsMigrationUtils.extractProjectEntities(config, this::extractGroups));
    }

    private void setIfNonEmpty(
            JsonConfig config, String key, List<List<ProjectMembershipModel>> extracted) {
        // The anonymous subclass keeps the generic Map type that convertValue needs.
        TypeReference<Map<String, Object>> mapTypeRef = new TypeReference<>() {};
        List<Map<String, Object>> converted = extracted.stream()
                .flatMap(Collection::stream)
                .map(m -> objectMapper.<Map<String, Object>>convertValue(m, mapTypeRef))
                .toList();
        // When no project has members, the key is not written, so any value the config already
        // holds stays.
        if (!converted.isEmpty()) {
            config.set(key, converted);
        }
    }

    private List<ProjectMembershipModel> extractMemberships(
            ProjectEntity project, Map<String, ProjectMembership> memberships) {
        List<ProjectMembershipModel> models = new ArrayList<>();
        // A project with no membership map contributes an empty list.
        if (memberships != null) {
            // Each entry's key becomes the member name, paired with the project key; the entry's
            // value supplies the membership data for the mapper.
            memberships.entrySet().stream()
                    .map(
                            entry ->
                                    mapper.toProjectMembershipModel(
                                            ProjectMembershipContext.builder()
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

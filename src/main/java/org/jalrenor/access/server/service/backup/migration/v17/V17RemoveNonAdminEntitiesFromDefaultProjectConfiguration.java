/*
 * Rewrites the imported backup JSON so that the default project configuration no longer lists
 * users or groups whose only role is "Viewer". convert takes the "platform_configurations" list
 * and hands it to the filtering step. For each entry whose key matches the default project key,
 * that step parses the stored config string into a ProjectEntity, filters its users and groups,
 * and writes the entity back as a JSON string into the same entry.
 */
package org.jalrenor.access.server.service.backup.migration.v17;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

/**
 * Remove Users/Groups that only have the Viewer role from the default project configuration
 */
@Slf4j
public class V17RemoveNonAdminEntitiesFromDefaultProjectConfiguration implements JsonConfigConverter {

    /**
     * Used as a regular expression through String.matches, so the whole key must match and each
     * dot matches any single character.
     */
    public static final String PROJECT_CONFIG_DEFAULT = "projects.default.configuration";
    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";


    @Override
    public void convert(JsonConfig config) {
        //list of configuration configs
        List<Map> platformConfigurations = (List<Map>) config.get("platform_configurations");
        // A backup without this list is left untouched, so the migration is a no-op for it.
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }
        removeUsersAndGroupsFromProjectsConfigurations(platformConfigurations);
    }

    private void removeUsersAndGroupsFromProjectsConfigurations(List<Map> platformConfigurations) {

        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            if (confKey.matches(PROJECT_CONFIG_DEFAULT)) {
                String prjConfig = (String) config.get(CONFIG);
                // Parsed with the null-serializing JsonUtils instance; the write-back uses the
                // plain instance, so the stored string is re-serialized even when no member is
                // removed.
                ProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectEntity.class);
                //filter out users
                Map<String, ProjectMembership> filteredUsers = projectEntity.getUsers().entrySet().stream()
                    .filter(this::isNotViewerRole)
                    .collect(Collectors.toMap(e -> e.getKey().toLowerCase(), Map.Entry::getValue));
                // The filtered map has lower-cased keys, so it only replaces the original when
                // something was removed. For example, {"Alice":[Viewer], "bob":[Admin]} becomes
                // {"bob":[Admin]}, while a map with no Viewer-only entries keeps its original key
                // casing. Two keys that differ only in case make Collectors.toMap throw
                // IllegalStateException.
                if (filteredUsers.size() < projectEntity.getUsers().size()) {
                    projectEntity.setUsers(filteredUsers);
                }
                //filter out groups
                Map<String, ProjectMembership> filteredGroups = projectEntity.getGroups().entrySet().stream()
                    .filter(this::isNotViewerRole)
                    .collect(Collectors.toMap(e -> e.getKey().toLowerCase(), Map.Entry::getValue));
                // Same rule as for users: the lower-cased map is applied only when it is smaller
                // than the original.
                if (filteredGroups.size() < projectEntity.getGroups().size()) {
                    projectEntity.setGroups(filteredGroups);
                }
                //set the filtered and converted configs
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }

    /**
     * An entry counts as Viewer-only when it has exactly one role and that role is "Viewer".
     * [Viewer, Developer] and an empty role list are both kept.
     */
    private boolean isNotViewerRole(Map.Entry<String, ProjectMembership> entity) {
        List<String> entityRoles = entity.getValue().getRoles();
        boolean isViewerRole = entityRoles.size() == 1 && entityRoles.contains("Viewer");
        return !isViewerRole;
    }
}

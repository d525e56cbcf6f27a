package org.jalrenor.access.server.service.backup.migration.v56;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.common.JsonUtils;

/**
 * V56 migration: syncs the project name and description of the v2 project entities with the v1
 * project configuration objects, which are the ground truth.
 *
 * <p>When a project's name or description in the v2 project entity differs from a non-empty value
 * stored in {@code projects.*.configuration}, this migration replaces <em>only</em> that value,
 * leaving all other fields of the v2 project entity untouched.
 */
@Slf4j
public class V56FixProjectNameAndDescription implements JsonConfigConverter {

    static final String NAME = "name";
    static final String DESCRIPTION = "description";
    static final String PROJECT_KEY = "projectKey";

    /**
     * The name is always non-empty because extractV1Fields skips empty names. The description may
     * be null or empty.
     */
    private record V1Fields(String name, String description) {}

    @Override
    public void convert(JsonConfig config) {
        Object projectsObj = config.get("projects");
        if (projectsObj == null) {
            log.debug("No v2 projects found, nothing to do.");
            return;
        }

        Map<String, V1Fields> v1Fields = extractV1Fields(config);
        // Without any usable V1 config the projects list is not rewritten.
        if (v1Fields.isEmpty()) {
            return;
        }

        List<?> projects = (List<?>) projectsObj;
        // Once any V1 fields exist, the list is replaced by a new, unmodifiable list, even if no
        // project changed.
        List<?> updated = projects.stream().map(project -> syncFields(project, v1Fields)).toList();
        config.set("projects", updated);
    }

    @SuppressWarnings("unchecked")
    private Object syncFields(Object project, Map<String, V1Fields> v1Fields) {
        // Entries that are not maps are passed through unchanged.
        if (!(project instanceof Map<?, ?> rawMap)) {
            return project;
        }
        Map<String, Object> map = (Map<String, Object>) rawMap;

        String projectKey = (String) map.get(PROJECT_KEY);
        // A project with no key finds no match here, because no V1 entry has a null key.
        V1Fields fields = v1Fields.get(projectKey);
        if (fields == null) {
            // No matching v1 config — nothing to correct
            return project;
        }

        String currentName = (String) map.get(NAME);
        String currentDesc = (String) map.get(DESCRIPTION);

        // A null or empty V1 value never overwrites. For example, a V1 description of "" keeps a
        // V2 description of "old".
        boolean nameChanged = fields.name() != null && !fields.name().isEmpty() && !fields.name().equals(currentName);
        boolean descChanged = fields.description() != null
                && !fields.description().isEmpty()
                && !fields.description().equals(currentDesc);

        if (!nameChanged && !descChanged) {
            return project;
        }

        // The original map is not mutated. The LinkedHashMap keeps the original key order.
        Map<String, Object> copy = new LinkedHashMap<>(map);
        if (nameChanged) {
            log.debug("Syncing v2 project name for '{}': '{}' -> '{}'", projectKey, currentName, fields.name());
            copy.put(NAME, fields.name());
        }
        if (descChanged) {
            log.debug(
                    "Syncing v2 project description for '{}': '{}' -> '{}'",
                    projectKey,
                    currentDesc,
                    fields.description());
            copy.put(DESCRIPTION, fields.description());
        }
        return copy;
    }

    /**
     * Reads {@code name} and {@code description} from every {@code projects.*.configuration}
     * PlatformConfig record, keyed by project key. The project key is derived from the config key
     * (e.g. {@code "projects.myproject.configuration"} → {@code "myproject"}).
     */
    private Map<String, V1Fields> extractV1Fields(JsonConfig config) {
        Map<String, V1Fields> result = new HashMap<>();
        ProjectsMigrationUtils.getPlatformConfigEntities(config, "projects.*.configuration").forEach(entity -> {
            try {
                ProjectEntity projectEntity = JsonUtils.getInstance().readValue(entity.getConfig(), ProjectEntity.class);
                String name = projectEntity.getName();
                // A project whose V1 name is empty is dropped entirely, so its description is not
                // synced either.
                if (name != null && !name.isEmpty()) {
                    String configKey = entity.getConfigKey();
                    // Strips the 9-character prefix and the 14-character suffix.
                    // "projects.myproject.configuration" has length 32, so substring(9, 18) gives
                    // "myproject".
                    String projectKey = configKey.substring("projects.".length(), configKey.length() - ".configuration".length());
                    // If two configs yield the same key, the later one wins.
                    result.put(projectKey, new V1Fields(name, projectEntity.getDescription()));
                }
            } catch (Exception e) {
                // A config that cannot be parsed is skipped. The others are still processed.
                log.warn("Failed to read fields for project config '{}': {}", entity.getConfigKey(), e.getMessage());
            }
        });
        return result;
    }
}

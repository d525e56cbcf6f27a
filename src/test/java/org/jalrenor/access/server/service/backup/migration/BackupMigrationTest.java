/*
 * Checks two parts of backup import. The first test feeds a version 18 backup through
 * BackupMigratableConfig.migrate and reads the resulting JSON as plain maps. It then checks the
 * upgraded permission's targets and actions and the permission name mapper list. The second test
 * builds project configuration entities in which several projects list the same repository
 * resource, and checks which project keeps each resource after
 * ProjectConfigTransformer.transformForImport.
 */
package org.jalrenor.access.server.service.backup.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.backup.transformers.project.ProjectConfigTransformer;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.common.JsonUtils;
import org.junit.jupiter.api.Test;

class BackupMigrationTest {

    @Test
    @SuppressWarnings("unchecked")
    void oldBackupIsUpgradedThroughEveryLaterStep() {
        String v18 = """
                {"version": "18",
                 "users": [{"username": "alice"}],
                 "groups": [{"name": "readers"}],
                 "permissions": [{"name": "p1", "displayName": "p1", "resourceType": "repo",
                   "serviceId": {"serviceType": "jfrt", "instanceId": "1"}, "created": 1, "modified": 2,
                   "customData": "{\\"repoKeys\\":[\\"libs\\"],\\"includePattern\\":\\"**,org/**\\"}",
                   "actions": [{"principal": "alice", "principalType": "USER", "action": "r"},
                               {"principal": "gone", "principalType": "USER", "action": "r"},
                               {"principal": "readers", "principalType": "GROUP", "action": "w"}]}]}
                """;
        Map<String, Object> migrated = JsonUtils.getInstance().readValue(BackupMigratableConfig.migrate(v18), Map.class);
        // every step ran up to the current version, v19 turned the legacy permission into a v2 one
        // (actions of principals missing from the backup dropped) and recorded its legacy name
        assertThat(migrated).containsEntry("version", BackupMigratableConfigVersion.current().getVersionString());
        // Reaches into the first permission's "artifact" resource; the legacy "repo" type ends up
        // as "artifact", as the mapper entry below also records.
        Map<String, Object> artifact = (Map<String, Object>) ((Map<String, Object>) ((List<Map<String, Object>>) migrated
                .get("permissions")).getFirst().get("resources")).get("artifact");
        assertThat(artifact.get("targets")).isEqualTo(Map.of("libs", Map.of("includePatterns", List.of("**", "org/**"),
                "excludePatterns", List.of())));
        assertThat(artifact.get("actions")).isEqualTo(Map.of("users", Map.of("alice", List.of("READ")),
                "groups", Map.of("readers", List.of("WRITE"))));
        // containsExactly allows one mapper entry only, linking the v2 name and type to the v1
        // name.
        assertThat((List<Object>) migrated.get("permission_names_mapper"))
                .containsExactly(Map.of("nameV2", "p1", "resourceTypeV2", "artifact", "nameIdentifierV1", "p1"));
    }

    @Test
    void aResourcePinnedByManyProjectsIsKeptByOneOfThem() {
        // "libs" is in "a" and in "default", "x" in "a", "c" and "b": each is kept by one project only,
        // never by "default", otherwise by the name that sorts last
        List<PlatformConfigEntity> projects = Stream.of("a:libs,x", "default:libs,own", "c:x", "b:x").map(project -> {
            // The name is the text before the colon and the resources follow it, so "a:libs,x"
            // gives project "a" with resources libs and x.
            String name = project.substring(0, project.indexOf(':'));
            Map<String, Object> resources = new LinkedHashMap<>();
            for (String resource : project.substring(name.length() + 1).split(",")) {
                resources.put(resource, Map.of("resourceName", resource));
            }
            // Each project is stored under projects.<name>.configuration, with a config holding
            // its name and a repository resource map keyed by resource name.
            return PlatformConfigEntity.builder().configKey("projects." + name + ".configuration").config(JsonUtils.getInstance()
                    .valueToString(Map.of("name", name, "resources", Map.of("repository", Map.of("resources", resources))))).build();
        }).toList();

        // The transformed entities are parsed back and reduced to a map from project name to its
        // remaining repository resource keys; toMap throws if two entities share a name.
        Map<String, Set<String>> kept = new ProjectConfigTransformer().transformForImport(projects).stream()
                .map(entity -> JsonUtils.getInstance().readValue(entity.getConfig(), ProjectEntity.class))
                .collect(Collectors.toMap(ProjectEntity::getName,
                        project -> project.getResources().get("repository").getResources().keySet()));
        // Traced: libs goes to "a", because "default" is never chosen; x is in a, c and b and goes
        // to "c", the name that sorts last; so "b" keeps nothing and "own" stays with "default".
        assertThat(kept).isEqualTo(Map.of("a", Set.of("libs"), "default", Set.of("own"), "c", Set.of("x"), "b", Set.of()));
    }
}

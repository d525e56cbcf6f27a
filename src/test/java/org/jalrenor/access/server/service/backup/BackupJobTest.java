/*
 * Round-trips the server through its backup format. Export writes a JSON file into the backup
 * directory, and the helper reads the newest file back. The first test restores a deleted
 * permission from the bootstrap backup file. The second re-imports one group through
 * importSecurityEntities, which fails for the admin user and succeeds for the service admin. The
 * third imports a version 5 backup so its upgrade steps run first. All tests share one application
 * context, so what one test adds can be seen by the others.
 */
package org.jalrenor.access.server.service.backup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.backup.migration.BackupMigratableConfigVersion;
import org.jalrenor.access.server.service.communication.federation.FederationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.imports.ImportService;
import org.jalrenor.access.server.service.permission.v2.PermissionSpec;
import org.jalrenor.access.server.service.permission.v2.PermissionsServiceImpl;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class BackupJobTest {

    /**
     * One application context for the whole class, taken from the test server support and used for
     * every bean lookup.
     */
    private static final ApplicationContext context = AccessTestServer.context();
    private final PermissionsServiceImpl permissions = context.getBean(PermissionsServiceImpl.class);

    /**
     * Export does not return its file, so the file with the latest modification time in the backup
     * directory is taken as the one just written; orElseThrow fails when the directory is empty.
     */
    private JsonNode export() throws Exception {
        context.getBean(BackupService.class).exportAccessServer();
        File latest = Arrays.stream(context.getBean(AccessHome.class).getBackupDir().listFiles())
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        return new ObjectMapper().readTree(latest);
    }

    @Test
    void theWholeServerIsExportedAndImportedBack() throws Exception {
        Principals.loginAsAdmin(context);
        Principals.createUser(context, "bk-carol");
        // A permission on the "build" resource with one target matching every path ("**") and READ
        // for the new user; it is deleted and must come back from the import.
        permissions.create(PermissionSpec.builder().name("bk-perm").resources(Map.of("build", Resource.builder().resourceType("build")
                .targets(Map.of("bk-build", TargetPatterns.builder().includePatterns(Set.of("**")).build()))
                .actions(Actions.builder().users(Map.of("bk-carol", Set.of(org.jalrenor.access.common.v2.Action.READ))).build())
                .build())).build());
        // a server with a joined service maps that service's id for federation in its config
        FederationService federation = context.getBean(FederationService.class);
        // After the round trip the mapping's from value is expected as "jfbk@*", not the exact id
        // added here.
        federation.addNewServiceIdMapping(List.of("jfbk@01backup"), true);

        JsonNode backup = export();
        // The export is stamped with the current backup format version, and findValuesAsText
        // searches the whole users subtree for username fields.
        assertThat(backup.get("version").asText()).isEqualTo(BackupMigratableConfigVersion.current().getVersionString());
        assertThat(backup.get("users").findValuesAsText("username")).contains("bk-carol");

        // Deleted so the import has something to restore.
        permissions.deletePermissionsByNames(Set.of("bk-perm"));
        File bootstrap = context.getBean(InternalAccessHome.class).getBootstrapBackupFile();
        // The import here reads the bootstrap backup file, so the export is written there, and the
        // file must be gone afterwards.
        Files.writeString(bootstrap.toPath(), backup.toString());
        context.getBean(BackupService.class).importAccessServer(false);

        // containsOnlyKeys shows the permission returns with just its "build" resource.
        assertThat(permissions.findPermissionByPermName("bk-perm").getResources()).containsOnlyKeys("build");
        assertThat(context.getBean(AccessInternalConfigurationService.class).getConfiguration().getFederation().getInbound()
                .getServiceIdMapping()).extracting(mapping -> mapping.getFrom()).contains("jfbk@*");
        assertThat(bootstrap).doesNotExist();
        federation.deleteServiceIdMapping("jfbk@01backup");
    }

    @Test
    void securityEntitiesAreImportedIntoTheRunningServer() throws Exception {
        Principals.loginAsAdmin(context);
        Principals.createGroup(context, "bk-team");
        JsonNode backup = export();
        // Picks the exported group entry by name; if none matches, team stays null.
        JsonNode team = null;
        for (JsonNode group : backup.get("groups")) {
            if (group.get("name").asText().equals("bk-team")) {
                team = group;
            }
        }
        // The group is removed so that finding it after the import shows the import created it.
        context.getBean(GroupsService.class).deleteAnonymous("bk-team");
        assertThat(context.getBean(GroupStorageService.class).findGroupByName("bk-team")).isEmpty();

        // The partial backup holds only the version copied from the export and a groups array with
        // the one entry, so the import brings back nothing else.
        ObjectNode partial = new ObjectMapper().createObjectNode().put("version", backup.get("version").asText());
        partial.putArray("groups").add(team);
        ImportService imports = context.getBean(ImportService.class);
        assertThatThrownBy(() -> imports.importSecurityEntities(partial.toString(), false, false, false))
                .isInstanceOf(RuntimeException.class); // an admin user is not a service
        // The same partial import succeeds once the service admin is the caller.
        ServiceAdmin.login();
        imports.importSecurityEntities(partial.toString(), false, false, false);

        assertThat(context.getBean(GroupStorageService.class).findGroupByName("bk-team")).isPresent();
    }

    @Test
    void customDataWrittenByTheUpgradeStepsOfAnOldBackupIsImported() {
        // a version 5 backup: its user is made an admin by the step that turns access permissions into that flag
        String v5 = """
                {"version": "5",
                 "users": [{"username": "bk-old", "email": "old@bk", "status": "enabled", "realm": "internal",
                            "customData": {"team": {"value": "red", "sensitive": false}}}],
                 "groups": [{"name": "bk-blue", "customData": {"team": {"value": "blue", "sensitive": false}}}],
                 "permissions": [{"name": "bk-admins", "displayName": "bk-admins", "resourceType": "service",
                   "serviceId": "jfac@01backup", "created": 1, "modified": 2,
                   "actions": [{"principal": "bk-old", "principalType": "USER", "action": "m"}]}]}
                """;
        // The import runs as the service admin, and then the admin login is restored to read the
        // stored entities.
        ServiceAdmin.login();
        context.getBean(ImportService.class).importSecurityEntities(v5, false, false, false);
        Principals.loginAsAdmin(context);
        try {
            // The admin flag written by the upgrade step sits beside the user's original team
            // entry, so the upgrade adds to customData rather than replacing it.
            assertThat(context.getBean(UserStorageService.class).findUserByUsername("bk-old").orElseThrow().getCustomData().toMapOfStrings())
                    .containsEntry("artifactory_admin", "true").containsEntry("team", "red");
            assertThat(context.getBean(GroupStorageService.class).findGroupByName("bk-blue").orElseThrow().getCustomData().toMapOfStrings())
                    .containsEntry("team", "blue");
        } finally {
            // In finally, so the imported user and group are removed even when an assertion fails.
            context.getBean(UsersService.class).deleteAnonymous("bk-old");
            context.getBean(GroupsService.class).deleteAnonymous("bk-blue");
        }
    }
}

/*
 * Writes the state held by each injected Backupable into one JSON object keyed by its backupKey,
 * plus a version field, and reads such JSON back into them. Export first revokes expired tokens,
 * then writes the file, sets its permissions and prunes old backups. Import passes the text
 * through BackupMigratableConfig.migrate and visits the backupables in list order, first importing
 * any classes named in a BackupOrder importAfter annotation, then asks the admin bootstrap to
 * create an admin user if needed. A PostImportEntityEvent follows each imported key, and any
 * import failure publishes InvalidateCaches before the exception propagates.
 */
package org.jalrenor.access.server.service.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrenor.base.util.TimeUnitFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.server.bootstrap.AccessAdminBootstrap;
import org.jalrenor.access.server.model.mapping.event.InvalidateCaches;
import org.jalrenor.access.server.model.mapping.event.PostImportEntityEvent;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.backup.migration.BackupMigratableConfig;
import org.jalrenor.access.server.service.backup.migration.BackupMigratableConfigVersion;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Generic implementation of import and export methods, that delegates those of specific entities to their respective services
 *
 */
@Component
public class AccessImporterExporterImpl implements AccessImporterExporter {

    private static final Logger log = LoggerFactory.getLogger(AccessImporterExporterImpl.class);
    /**
     * Injected by Spring; this order sets the key order of the exported JSON and the default
     * import order, which BackupOrder annotations can only change by pulling dependencies earlier.
     */
    private final List<Backupable<?>> backupables;
    private final InternalTokenService internalTokenService;
    private final ModelMappingHelper mappingHelper;
    /**
     * Not final and not set by the constructor: the setter at the bottom fills it, and
     * importFromJson relies on it having been set.
     */
    private AccessAdminBootstrap accessAdminBootstrap;
    private final ApplicationEventPublisher eventPublisher;
    private final BackupFilesCleanup backupFilesCleanup;

    @Autowired
    public AccessImporterExporterImpl(List<Backupable<?>> backupables, InternalTokenService internalTokenService,
                                      ModelMappingHelper mappingHelper, ApplicationEventPublisher eventPublisher, BackupFilesCleanup backupFilesCleanup) {
        this.backupables = backupables;
        this.internalTokenService = internalTokenService;
        this.mappingHelper = mappingHelper;
        this.eventPublisher = eventPublisher;
        this.backupFilesCleanup = backupFilesCleanup;
    }

    @Override
    public void doExport(@Nonnull File backupFile) throws IOException {
        log.debug("Exporting access server config and data to file: {}", backupFile.getAbsolutePath());

        // Do cleanups and required preparations before writing the JSON
        cleanupBeforeExport();

        // Create folder for the backup file
        FileUtils.forceMkdir(backupFile.getParentFile());

        JsonUtils mapper = mappingHelper.createJsonMapper();
        ObjectNode json = mapper.createObjectNode();
        // Written before any backupable, so the file carries the format version of the code that
        // produced it.
        json.put("version", BackupMigratableConfigVersion.current().getVersionString());

        // Each backupable becomes one top-level field; if two shared a backupKey, ObjectNode.set
        // would keep only the later one.
        for (Backupable<?> backupable : backupables) {
            log.info("Exporting {}...", backupable.backupKey());
            JsonNode content = mapper.valueToTree(backupable.exportContent());
            json.set(backupable.backupKey(), content);
        }

        // Write JSON to file
        mapper.writeValue(backupFile, json);
        // Permissions are applied once the file exists; an exception from writing or from this
        // call skips the pruning of old backups below.
        SecurityFolderHelper.setPermissionsOnSecurityFile(backupFile.toPath());

        // Cleanups after export
        backupFilesCleanup.cleanBackupFiles();
    }

    private void cleanupBeforeExport() {
        // clean expired tokens, they not needed to exist
        internalTokenService.revokeAllExpiredTokens();
    }

    @Override
    public void doImport(@Nonnull File backupFile, boolean saas) throws IOException {
        log.info("Importing access server config and data from file: {}", backupFile.getAbsolutePath());
        String backupJsonContent = FileUtils.readFileToString(backupFile, StandardCharsets.UTF_8);
        // A file import always overrides existing entities and counts as a full import, so absent
        // keys are logged as warnings.
        importFromJson(backupJsonContent, true, true, saas);
    }

    @Override
    public void appendImportJson(@Nonnull String jsonContent, boolean override, boolean saas, boolean fullImport) throws IOException {
        log.debug("Importing access security entities from json");
        // Note the argument order: importFromJson takes fullImport before saas, the reverse of
        // this method's signature.
        importFromJson(jsonContent, override, fullImport, saas);
    }

    private void importFromJson(String jsonContent, boolean override, boolean fullImport, boolean saas) throws IOException {
        try {
            log.info("Starting import -> overwrite:{} full:{} saas:{}...", override, fullImport, saas);
            JsonUtils mapper = mappingHelper.createJsonMapper();
            JsonNode json = mapper.readTree(BackupMigratableConfig.migrate(jsonContent));
            // Holds the backupables not yet imported; doImportInOrder removes each one after it
            // finishes, so one pulled forward as a dependency is not imported again when the outer
            // loop reaches it.
            Set<Backupable<?>> backupablesLeft = new HashSet<>(this.backupables);
            for (Backupable<?> backupable : this.backupables) {
                doImportInOrder(mapper, json, backupable, backupablesLeft, override, fullImport, saas);
            }
            // Reached only after every backupable has imported without throwing.
            accessAdminBootstrap.generateAdminUserIfNeeded();
            log.info("Finished importing");
        } catch (Exception e) {
            // Import failed, invalidate the caches before rethrowing
            eventPublisher.publishEvent(new InvalidateCaches());
            // Precise rethrow: e can only be an IOException or an unchecked exception here, so the
            // declared throws clause still holds.
            throw e;
        }
    }

    /**
     * Imports one backupable after its declared predecessors. Example: with list [A, B] and A
     * annotated importAfter = B, the loop reaches A, which first imports and removes B, then
     * imports A; when the loop reaches B it is no longer in the set and is skipped, giving order
     * B, A. A backupable leaves the set only after its own import, so importAfter chains must not
     * form a cycle.
     */
    private void doImportInOrder(JsonUtils mapper, JsonNode json, Backupable<?> backupable, Set<Backupable<?>> backupablesLeft, boolean override, boolean fullImport, boolean saas) throws IOException {
        if (!backupablesLeft.contains(backupable)) {
            // Backupable has been already processed
            log.debug("Backupable already processed and will be ignored: {}", backupable.backupKey());
            return;
        }
        doImportPreceding(mapper, json, backupable, backupablesLeft, override, fullImport, saas);
        doImport(mapper, json, backupable, override, fullImport, saas);
        backupablesLeft.remove(backupable);
    }

    private void doImportPreceding(JsonUtils mapper, JsonNode json, Backupable<?> backupable, Set<Backupable<?>> backupablesLeft, boolean override, boolean fullImport, boolean saas) throws IOException {
        // The target class behind any Spring proxy is used, so the annotation is read from the
        // real bean class.
        Class<?> actualBackupableClass = findActualBackupableClass(backupable);
        if (actualBackupableClass.isAnnotationPresent(BackupOrder.class)) {
            BackupOrder backupOrder = actualBackupableClass.getAnnotation(BackupOrder.class);
            for (Class<? extends Backupable> clazz : backupOrder.importAfter()) {
                log.debug("Calling import of {} before {}", clazz.getName(), actualBackupableClass.getName());
                Optional<Backupable<?>> precedingBackupable = findBackupableOfClass(clazz);
                // A class named in importAfter with no matching bean stops the whole import with
                // IllegalStateException.
                if (!precedingBackupable.isPresent()) {
                    throw new IllegalStateException("Backupable class not found: " + clazz.getName());
                }
                doImportInOrder(mapper, json, precedingBackupable.get(), backupablesLeft, override, fullImport, saas);
            }
        }
    }

    private <T> void doImport(JsonUtils mapper, JsonNode json, Backupable<T> backupable, boolean override, boolean fullImport, boolean saas) {
        JsonNode jsonNode = json.get(backupable.backupKey());
        // A missing key is skipped; it warns only for full imports, and no PostImportEntityEvent
        // is published for it.
        if (jsonNode != null) {
            log.info("Importing {}...", backupable.backupKey());
            long startTime = System.nanoTime();
            // The finally block publishes PostImportEntityEvent even when parsing or importing
            // throws, before the exception reaches importFromJson.
            try {
                // The node is serialized back to text and parsed as backupable.type(); the
                // unchecked cast assumes type() describes T.
                T content = (T) mapper.readValue(jsonNode.toString(), backupable.type());
                // override chooses between replacing existing entities and appending to them.
                if (override) {
                    backupable.importContent(content, saas);
                } else {
                    backupable.importAppendContent(content, saas);
                }
                log.info("Finished importing {} in {}", backupable.backupKey(), TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
            } finally {
                // Publish event after each import to potentially run after import processing for it
                eventPublisher.publishEvent(new PostImportEntityEvent(backupable.backupKey()));
            }
        } else {
            if (fullImport) {
                log.warn("Found unmapped content with key {}", backupable.backupKey());
            }
        }
    }

    private Optional<Backupable<?>> findBackupableOfClass(Class<? extends Backupable> clazz) {
        // Compares exact target classes, so a subclass of the named class does not match; the
        // first match wins.
        return backupables.stream().filter(b -> findActualBackupableClass(b).equals(clazz)).findFirst();
    }

    private Class<?> findActualBackupableClass(Backupable<?> b) {
        return AopUtils.getTargetClass(b);
    }

    @Autowired
    public void setAccessAdminBootstrap(AccessAdminBootstrap accessAdminBootstrap) {
        this.accessAdminBootstrap = accessAdminBootstrap;
    }
}

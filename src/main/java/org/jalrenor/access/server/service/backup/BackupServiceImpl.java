/*
 * Admin-only entry points that run a full export into a new backup file and a full import from the
 * bootstrap backup file, wrapping any failure in BackupException.
 */
package org.jalrenor.access.server.service.backup;

import java.io.File;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.server.exception.BackupException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.ImportStartEvent;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BackupServiceImpl implements BackupService {

    private final InternalAccessHome internalAccessHome;
    private final AuthorizationService authorizationService;
    private final AccessImporterExporter importerExporter;
    private final ApplicationEventPublisher eventPublisher;
    private final BackupFilesCleanup backupFilesCleanup;


    @Override
    public void exportAccessServer() {
        // The admin check sits outside the try, so an authorization failure is not wrapped in
        // BackupException.
        authorizationService.assertAdmin();
        try {
            File backupFile = internalAccessHome.newBackupFile();
            importerExporter.doExport(backupFile);
        } catch (Exception e) {
            throw new BackupException("Unable to export access server", e);
        }
    }

    @Override
    public void importAccessServer(boolean saas) {
        authorizationService.assertAdmin();
        try {
            // ImportStartEvent is published before the file is read, and the finally block
            // publishes ImportEndEvent whether or not the import fails.
            eventPublisher.publishEvent(new ImportStartEvent());
            // Bootstrap and regular backup files are cleaned only after the import returns
            // normally; a failed import leaves them in place.
            importerExporter.doImport(internalAccessHome.getBootstrapBackupFile(), saas);
            //Remove backup files (bootstrap & classic)
            backupFilesCleanup.cleanBootstrapBackupFiles();
            backupFilesCleanup.cleanBackupFiles();
        } catch (Exception e) {
            throw new BackupException("Unable to import access server", e);
        } finally {
            eventPublisher.publishEvent(new ImportEndEvent());
        }
    }
}

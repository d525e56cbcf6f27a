/*
 * Deletes surplus backup and bootstrap files through InternalAccessHome, passing each time the
 * maximum number of backup files from the current security configuration.
 */
package org.jalrenor.access.server.service.backup;

import java.io.IOException;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupFilesCleanup {

    private final InternalAccessHome internalAccessHome;
    private final AccessInternalConfigurationService configurationService;

    @Autowired
    public BackupFilesCleanup(InternalAccessHome internalAccessHome, AccessInternalConfigurationService configurationService) {
        this.internalAccessHome = internalAccessHome;
        this.configurationService = configurationService;
    }

    /**
     * Unlike cleanBackupFiles, the two bootstrap cleanups pass IOException on to the caller.
     */
    public void cleanBootstrapConfigFiles() throws IOException {
        internalAccessHome.removeBootstrapConfigFile(getMaxBackupFileNumber());
    }

    public void cleanBootstrapBackupFiles() throws IOException {
        internalAccessHome.removeBootstrapBackupFile(getMaxBackupFileNumber());
    }

    public void cleanBackupFiles() {
        internalAccessHome.cleanBackupFiles(getMaxBackupFileNumber());
    }

    /**
     * Read from the configuration service on every call rather than cached, so a changed limit
     * applies to the next cleanup.
     */
    private int getMaxBackupFileNumber() {
        return configurationService.getConfiguration().getSecurity().getMaxBackupFilesNumber();
    }
}

package org.jalrenor.access.server.service.backup;

/**
 * Full export of the server to a backup file, and import of the bootstrap backup file.
 */
public interface BackupService {

    void exportAccessServer();

    void importAccessServer(boolean saas);
}

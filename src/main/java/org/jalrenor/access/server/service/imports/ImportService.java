package org.jalrenor.access.server.service.imports;

/**
 * Partial import of security entities (users, groups, permissions, ...) from a backup-format JSON.
 */
public interface ImportService {

    void importSecurityEntities(String rawJson, boolean override, boolean saas, boolean fullImport);
}

package org.jalrenor.access.server.service.backup;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.springframework.transaction.annotation.Transactional;

/**
 * The service responsible for exporting and importing access server state.
 *
 */
public interface AccessImporterExporter {

    /**
     * Export access server state to a configuration file
     *
     * @param backupFile the file to create
     * @throws IOException
     */
    void doExport(@Nonnull File backupFile) throws IOException;

    /**
     * Imports access server state from configuration file, overriding existing entities.
     *
     * @param backupFile the file to import from
     * @throws IOException
     */
    @Transactional
    void doImport(@Nonnull File backupFile, boolean saas) throws IOException;

    /**
     * Append import from json config or full config
     *
     * @param jsonContent  Json string to import from
     * @param override     Whether to override the import item entities or add them instead
     * @param saas         Whether imported by SaaS related method or not
     * @param fullImport   Whether to import all supported entities or imported a specific one
     */
    @Transactional
    void appendImportJson(@Nonnull String jsonContent, boolean override, boolean saas, boolean fullImport) throws IOException;
}

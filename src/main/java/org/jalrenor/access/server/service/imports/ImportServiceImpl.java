/*
 * Runs an import of security entities from raw JSON on behalf of a service admin. Permission is
 * checked first and the input is validated next, and only then is an ImportStartEvent published.
 * That event is always paired with an ImportEndEvent, even when the import throws, so listeners
 * can bracket the whole import.
 */
package org.jalrenor.access.server.service.imports;

import java.io.IOException;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.ImportStartEvent;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.backup.AccessImporterExporter;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class ImportServiceImpl implements ImportService {
    private static final Logger log = LoggerFactory.getLogger(ImportServiceImpl.class);
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final AccessImporterExporter importerExporter;
    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public ImportServiceImpl(AuthorizationService authorizationService, AuthenticationService authenticationService,
                             AccessImporterExporter importerExporter, ApplicationEventPublisher eventPublisher) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.importerExporter = importerExporter;
        this.eventPublisher = eventPublisher;
    }

    public void importSecurityEntities(String rawJson, boolean override, boolean saas, boolean fullImport) {
        log.trace("Import security entities, logged in={}", this.getLoggedInName());
        // This check comes before input validation, so a caller without rights gets the
        // authorization failure even when the input is blank.
        authorizationService.assertServiceAdmin();
        ArgUtils.requireNonBlank(rawJson, "invalid input, entities to import cannot be empty");
        // A rejected caller or blank input throws before this line, so neither event is published
        // in those cases.
        eventPublisher.publishEvent(new ImportStartEvent());
        try {
            importerExporter.appendImportJson(rawJson, override, saas, fullImport);
        } catch (IOException e) {
            // Only read or parse failures (IOException) become a bad-request error; runtime
            // exceptions from the importer propagate unchanged.
            throw new BadRequestException("Failed to read security entities from json content", e);
        } finally {
            log.trace("Import security entities completed, logged in={}", this.getLoggedInName());
            // Runs in finally so the end event follows the start event on both success and
            // failure.
            eventPublisher.publishEvent(new ImportEndEvent());
        }
    }

    private String getLoggedInName() {
        return authenticationService.getLoggedInPrincipal().getName();
    }
}

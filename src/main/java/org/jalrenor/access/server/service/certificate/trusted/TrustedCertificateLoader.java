/*
 * Keeps the stored trusted certificate list in step with the certificates in system configuration
 * or, when none are configured, with .crt files placed in the trusted keys folder. updateTrusted
 * picks the source, validates and consumes files, and passes a name-to-content map to
 * updateCertificateConfiguration. That method merges the map into storage by name, publishes a
 * configuration sync change and flags the certificate service. A load runs at construction, from
 * the scheduled job for each tenant, and on certificate-change and tenant-migration events. With
 * multi-tenancy enabled, the constructor skips its load and the interval is zero.
 */
package org.jalrenor.access.server.service.certificate.trusted;

import io.jaegertracing.internal.JaegerTracer;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantDBMigrationCompletedEvent;
import org.jalrenor.access.multitenant.TrustedCertificateChangedEvent;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.CertificateContainer;
import org.jalrenor.access.server.model.CertificateContainerImpl;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.TrustedCertificateStorageService;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.jalrenor.config.service.InternalConfigurationService;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TrustedCertificateLoader extends RefreshableScheduledJob<AccessConfiguration> {
    @Nonnull
    private final TrustedCertificateStorageService trustedCertificateStorageService;
    @Nonnull
    private final ApplicationEventPublisher eventPublisher;
    @Nonnull
    private final CertificateService certificateService;
    @Nonnull
    private final SystemConfiguration systemConfiguration;
    private final MultiTenantService multiTenantService;
    private final File trustedKeysFolder;

    @Autowired
    public TrustedCertificateLoader(
            @Nonnull ConfigurableApplicationContext configurableApplicationContext,
            @Nonnull InternalConfigurationService<AccessConfiguration, ?> internalConfigurationService,
            @Nonnull TaskScheduler taskScheduler, @Nonnull AccessHome accessHome,
            @Nonnull TrustedCertificateStorageService trustedCertificateStorageService,
            @Nonnull ApplicationEventPublisher eventPublisher,
            @Nonnull CertificateService certificateService,
            @Nonnull SystemConfiguration systemConfiguration,
            @Nonnull MultiTenantService multiTenantService) {
        // The interval function gives zero when multi-tenancy is enabled and the configured load
        // seconds otherwise; the log message below reports the job as skipped in that mode.
        super(configurableApplicationContext, internalConfigurationService, taskScheduler,
                "loadCertificates",
                AccessConfigurationKey.taskLoadCertificatesSeconds,
                accessConfiguration -> multiTenantService.isEnabled() ? 0 : accessConfiguration.getTask().getLoadCertificatesSeconds());
        this.certificateService = certificateService;
        this.systemConfiguration = systemConfiguration;
        this.multiTenantService = multiTenantService;
        this.trustedCertificateStorageService = trustedCertificateStorageService;
        this.eventPublisher = eventPublisher;
        trustedKeysFolder = accessHome.getTrustedKeysFolder();
        // The mkdirs result is ignored; if the folder still does not exist, updateTrusted skips
        // the file fallback.
        trustedKeysFolder.mkdirs();

        // load before scheduling in order to trigger first load
        if (!multiTenantService.isEnabled()) {
            updateTrusted();
        }

        String message = multiTenantService.isEnabled() ? "MT is enabled, skipping TrustedCertificateLoader job" :
                String.format("CertificateLoader set to run every %s seconds",
                        internalConfigurationService.getConfiguration().getTask().getLoadCertificatesSeconds());
        log.debug(message);
    }

    @Override
    protected void run() {
        // Calls updateTrusted for each tenant through the multi-tenant service, passing the given
        // text as its error message.
        multiTenantService.doForEachTenant(this::updateTrusted, "TrustedCertificateLoader - Unable to updateTrusted");
    }

    @EventListener({TrustedCertificateChangedEvent.class, TenantDBMigrationCompletedEvent.class})
    public void onTrustedCertificateChange() {
        // Only IllegalArgumentException is caught and logged here; other exceptions, such as the
        // I/O error readFile rethrows unchecked, propagate to the caller.
        try {
            updateTrusted();
        } catch (IllegalArgumentException e) {
            log.error("Failed to update trusted certificates", e);
        }
    }

    /**
     * Load the certificates from either local configuration or the crt files and add it to the configuration.
     */
    public void updateTrusted() throws IllegalArgumentException {
        // On every exit, including the early return on interrupt and any exception, the tracer is
        // closed and the trace id is removed from the MDC.
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("CertificateLoader")) {
            // for debugging in Jaeger
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            log.trace("checking if need to load certificates");
            Map<String, String> mapOfCertificates = systemConfiguration.getTrustedCertificate();
            // Fall back to the crt files when no certificates are configured
            if (mapOfCertificates.isEmpty() && trustedKeysFolder.exists()) {
                // Only names ending in .crt are listed. A null result (as listFiles gives for an
                // unreadable folder) or an empty one leaves the map empty.
                File[] files = trustedKeysFolder.listFiles((FileFilter) new SuffixFileFilter(".crt"));
                if (files != null && files.length > 0) {
                    log.debug("CertificateLoader got files {}", Arrays.stream(files).map(File::getName).collect(Collectors.toSet()));
                    // Checked once after listing and before any file is read; an interrupted
                    // thread leaves storage untouched for this run.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Each file is read fully before it is checked. Files that fail validation are
                    // neither stored nor deleted, so a file still being written within the grace
                    // period is picked up on a later run.
                    List<Pair<File, String>> validFileAndContent =
                            Arrays.stream(files)
                                    .map(x -> Pair.of(x, readFile(x)))
                                    .filter(x -> isValidateCertificateFormat(x.getLeft(), x.getRight()))
                                    .toList();
                    // Keys are file names, which are unique within one folder, so toMap meets no
                    // duplicate; the file name becomes the certificate name in storage.
                    mapOfCertificates = validFileAndContent.stream().collect(
                            Collectors.toMap(x -> x.getLeft().getName(), Pair::getRight));
                    // Delete crt files after successfully extracting certificate values
                    validFileAndContent.forEach(x -> deleteFileAfterExtractingCertificates(x.getLeft()));
                }
            }
            // Receives the configured map, the file-derived map, or an empty map; an empty map
            // makes the update a no-op.
            updateCertificateConfiguration(mapOfCertificates);
        } finally {
            MDC.remove("uber-trace-id");
        }
    }

    /**
     * A delete failure is only logged. The file stays, so it is read and stored again on the next
     * run, replacing the entry of the same name.
     */
    private void deleteFileAfterExtractingCertificates(File file) {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            log.error("Failed to delete certificate file:" + file.getName(), e);
        }
    }

    /**
     * Returns true only for text that contains the PEM end marker and that readCertificateUnsafe
     * can parse. A missing marker is logged at debug while the file is younger than the grace
     * period and at warn afterwards, but it is rejected either way. A parse failure is logged both
     * by readCertificateUnsafe and here.
     */
    private boolean isValidateCertificateFormat(File file, String fileContent) {
        if (!fileContent.contains("END CERTIFICATE")) {
            if (isFileModifiedRecently(file)) {
                log.debug("Found crt file that doesn't contain \"END CERTIFICATE\". " +
                        "Grace period haven't passed since file's modification time. File: {}", file.getAbsolutePath());
            } else {
                log.warn("Bad crt file format. It is missing the string: \"END CERTIFICATE\". File: {}", file.getAbsolutePath());
            }
            return false;
        } else if(TrustedTokenIssuerKeys.readCertificateUnsafe(new CertificateContainerImpl(file.getName(), fileContent)) == null) {
            log.error("Error reading certificate file: {}", file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Any IOException is rethrown unchecked and aborts updateTrusted; bytes are decoded with the
     * platform default charset.
     */
    @SneakyThrows
    private String readFile(File file) {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return new String(bytes);
    }

    /**
     * Update certificate configuration by reading new certificates, merging with existing ones,
     * and persisting the updated collection.
     *
     * @param mapOfCertificates A map containing certificate names and content.
     */
    private void updateCertificateConfiguration(@Nonnull Map<String, String> mapOfCertificates) {
        // Containers are built without parsing, so configured entries are stored as given; ones
        // that do not parse are skipped later by TrustedTokenIssuerKeys when it reloads keys.
        List<CertificateContainer> newCertificates = getNewCertificates(mapOfCertificates);
        // An empty map stops here, before any storage read or write, event or reload flag.
        if (newCertificates.isEmpty()) {
            log.debug("No new valid certificates found");
            return;
        }

        List<CertificateContainer> currentCertificates = trustedCertificateStorageService.getCertificates();
        // Extract names of new certificates
        Set<String> newCertificatesNames = newCertificates.stream().map(CertificateContainer::getCertificateName).collect(Collectors.toSet());
        log.info("Adding new certificates with names {}", newCertificatesNames);

        // Filter out certificates that exist in both current and new certificates, then add new certificates
        List<CertificateContainer> unchangedCertificates = currentCertificates.stream()
                .filter(existingCert -> !newCertificatesNames.contains(existingCert.getCertificateName()))
                .toList();

        // Stored entries whose names appear in the new set are replaced, not merged. Example:
        // stored a, b, c and new b, d give a, c, b, d, which is 2 unchanged, 4 - 3 = 1 added and 3
        // - 2 = 1 updated.
        List<CertificateContainer> updatedCertificateList = Stream.concat(
                unchangedCertificates.stream(),
                newCertificates.stream()
        ).toList();

        trustedCertificateStorageService.replaceCertificates(updatedCertificateList);

        // Added is the net growth of the list, and updated is how many stored entries were
        // replaced by name. A configured map is re-applied on every run, so once its names are
        // stored they count as updated each time.
        int numberOfAddedCertificates = updatedCertificateList.size() - currentCertificates.size();
        int numberOfUpdatedCertificates = currentCertificates.size() - unchangedCertificates.size();
        // Log the number of unchanged, added, and updated certificates
        log.info("Certificates status: {} unchanged, {} added, {} updated.", unchangedCertificates.size(), numberOfAddedCertificates, numberOfUpdatedCertificates);

        log.debug("Publishing certificate keys: {}", mapOfCertificates.keySet());
        // publish event of update keys to invoke logic according to the changes
        eventPublisher.publishEvent(new SyncChange(SyncChangeType.configurationChange, ClockUtils.epochMillis(), null));
        certificateService.setReloadTrustedKeysOnNextRun();
    }

    /**
     * Create a new CertificateContainer with the certificate name and content
     *
     * @param mapOfCertificates A map containing certificate names and content.
     * @return A list of CertificateContainer objects representing the new certificates.
     */
    @Nonnull
    private List<CertificateContainer> getNewCertificates(@Nonnull Map<String, String> mapOfCertificates) {
        // Every entry becomes one container, in the map's iteration order, with no content check.
        return mapOfCertificates.entrySet()
                .stream()
                .<CertificateContainer>map(entry -> new CertificateContainerImpl(entry.getKey(), entry.getValue()))
                .toList();
    }

    private boolean isFileModifiedRecently(File file) {
        // Age is measured against the wall clock. Example: with a grace of 5000 ms, a file
        // modified 2000 ms ago is recent. A file whose lastModified is 0, as File returns when the
        // time cannot be read, counts as old.
        return System.currentTimeMillis() - file.lastModified() <
                internalConfigurationService.getConfiguration().getCrtGraceMillisBetweenWrites();
    }
}

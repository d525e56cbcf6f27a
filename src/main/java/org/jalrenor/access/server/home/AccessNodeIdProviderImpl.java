/*
 * Resolves, caches and backs up the service id of the current tenant. On a cache miss,
 * getAccessServerId reads the root certificate (configuration first, then the file), checks for a
 * one-shot reset marker, and runs a chain of fallbacks that reads or writes the id in shared
 * configuration storage before caching it under the tenant id. exportContent writes the node id
 * and the formatted service id joined by DELIMITER. importContent reads that pair back, stores the
 * service id part in the shared storage and overwrites the cache entry.
 */
package org.jalrenor.access.server.home;

import com.fasterxml.jackson.core.type.TypeReference;

import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.AccessSharedDataConfigurationStorageService;
import org.jalrenor.security.file.PemHelper;
import org.jalrenor.security.ssl.CertificateHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AccessNodeIdProviderImpl implements AccessNodeIdProvider, Backupable<String> {

    /**
     * Read once from the system configuration and never changed.
     */
    private final String nodeId;
    private final AccessSharedDataConfigurationStorageService config;
    private final MultiTenantService multiTenantService;
    /**
     * Maps a tenant id to its resolved service id; entries are added by initAccessServiceId and
     * importContent and never removed here.
     */
    private final ConcurrentHashMap<String, ServiceId> accessServiceId;
    private final InternalAccessHome internalAccessHome;
    private final SystemConfiguration systemConfiguration;

    private static final String DELIMITER = "###-###";

    @Autowired
    public AccessNodeIdProviderImpl(InternalAccessHome internalAccessHome,
                                    AccessSharedDataConfigurationStorageService config,
                                    SystemConfiguration systemConfiguration,
                                    MultiTenantService multiTenantService) {
        this.config = config;
        this.nodeId = systemConfiguration.getNodeId();
        this.multiTenantService = multiTenantService;
        this.internalAccessHome = internalAccessHome;
        this.systemConfiguration = systemConfiguration;
        this.accessServiceId = new ConcurrentHashMap<>();
    }

    @Nonnull
    @Override
    public ServiceId getAccessServerId() {
        String tenantId = multiTenantService.getTenantId();
        if (!accessServiceId.containsKey(tenantId)) {
            initServiceId(tenantId);
        }
        return accessServiceId.get(tenantId);
    }

    private void initServiceId(String tenantId) {
        String rootCertFromConfiguration = systemConfiguration.getRootCert();
        File rootCertFile = internalAccessHome.getAccessHome().getAccessRootCertFile();
        String rootCert = getRootCert(rootCertFromConfiguration, rootCertFile);
        // Calling this deletes the reset marker, so a reset happens once for each marker file that
        // is placed.
        boolean shouldResetServiceId = shouldResetServiceId(tenantId);
        initAccessServiceId(rootCert, shouldResetServiceId);
    }

    @Nonnull
    @Override
    public String getId() {
        return nodeId;
    }

    /**
     * The first non-empty step wins: a forced reset that upserts a new id, then the id already
     * stored, then an id taken from the root certificate's issuer, then a newly generated id, then
     * one more read of the stored id. The certificate id and the generated id are kept only if
     * insertServiceId reports success, so the final read picks up the stored id after a failed
     * insert. If every step is empty, nothing is cached.
     */
    private void initAccessServiceId(String accessRootCertPem, boolean shouldResetServiceId) {
        resetServiceId(shouldResetServiceId)
                .or(this::getExistingServiceId)
                .or(() -> extractServiceIdFromRootCrt(accessRootCertPem)
                        .filter(serviceId -> config.insertServiceId(serviceId.getFormattedName())))
                .or(this::createNewServiceId)
                .or(this::getExistingServiceId)
                .ifPresent(serviceId -> {
                    // The tenant id is read again here rather than passed in, and the id is cached
                    // under that value.
                    String tenantId = multiTenantService.getTenantId();
                    accessServiceId.put(tenantId, serviceId);
                    log.info("Service id initialized: {}, for tenant: {}", serviceId, tenantId);
                });
    }

    private Optional<ServiceId> getExistingServiceId() {
        Optional<String> existingServiceId = config.findServiceId();
        return existingServiceId.map(ServiceId::fromFormattedName);
    }

    private Optional<ServiceId> extractServiceIdFromRootCrt(String accessRootCertPem) {
        if (accessRootCertPem == null) {
            log.debug("Missing root certificate");
            return Optional.empty();
        }
        // Parses the PEM, takes the issuer common name and converts it with ServiceId.fromCnName.
        // A failure at any step is logged at debug level and gives an empty result, and so does a
        // null result.
        return Try.of(() -> PemHelper.readCertificate(accessRootCertPem))
                .mapTry(certificate -> CertificateHelper.getCertificateIssuerCommonName((X509Certificate) certificate))
                .mapTry(ServiceId::fromCnName)
                .map(Optional::ofNullable)
                .onFailure(Throwable.class, t -> log.debug("Could not extract access service id from `root certificate`", t))
                .getOrElse(Optional::empty);
    }

    /**
     * Builds a fresh id from "jfac" and keeps it only when the insert into shared storage
     * succeeds.
     */
    private Optional<? extends ServiceId> createNewServiceId() {
        return Optional.of(ServiceId.generateUniqueId("jfac"))
                .filter(serviceId -> config.insertServiceId(serviceId.getFormattedName()));
    }

    /**
     * Uses upsert, so an id that is already stored is overwritten. A storage exception is wrapped
     * in IllegalStateException and escapes from getAccessServerId.
     */
    private Optional<ServiceId> resetServiceId(boolean shouldResetServiceId) {
        if (!shouldResetServiceId) {
            return Optional.empty();
        }
        try {
            return Optional.of(ServiceId.generateUniqueId("jfac"))
                    .filter(serviceId -> config.upsertServiceId(serviceId.getFormattedName()));
        } catch (Exception e) {
            throw new IllegalStateException("Failed resetting service id", e);
        }
    }

    @Override
    public String backupKey() {
        return "NodeIdServiceId";
    }

    @Override
    public String exportContent() {
        // Format is the node id, the delimiter, then the formatted service id. The current
        // tenant's id is resolved if not yet cached.
        return nodeId + DELIMITER + getAccessServerId().getFormattedName();
    }

    /**
     * In a saas migration the import is skipped. Otherwise "node1###-###X" splits into node1 and
     * X; only X is used, and the node id part is ignored. "node1###-###" splits into one part,
     * because String.split drops trailing empty strings, so it is rejected.
     */
    @Override
    public void importContent(String content, boolean saas) {
        if (saas) {
            log.debug("Skipping {} import in saas migration scope", backupKey());
            return;
        }
        String[] split = Objects.requireNonNull(content).split(DELIMITER);
        if (split.length != 2) {
            throw new IllegalArgumentException("Could not split into nodeId and serviceId " + content);
        }
        String serviceId = split[1];

        config.upsertServiceId(serviceId);
        String tenantId = multiTenantService.getTenantId();
        accessServiceId.put(tenantId, ServiceId.fromFormattedName(serviceId));
        log.info("Imported new service id: {}, for tenant: {}", serviceId, tenantId);
    }

    @Override
    public TypeReference<String> type() {
        return new TypeReference<>() {
        };
    }

    /**
     * A configured certificate wins over the file. A missing or unreadable file gives null, and
     * the root certificate step of the chain then yields empty.
     */
    private String getRootCert(String rootCert, File rootCertFile) {
        if (rootCert != null) {
            return rootCert;
        }
        if (!rootCertFile.exists()) {
            log.debug("Could not find `root.crt` file");
            return null;
        }
        try {
            String rootCertFromFileSystem = FileUtils.readFileToString(rootCertFile, Charset.defaultCharset());
            log.trace("Resolved root certificate from file system");
            return rootCertFromFileSystem;
        } catch (IOException e) {
            log.debug("Failed reading root cert from file", e);
        }
        return null;
    }

    /**
     * In multi-tenant mode the marker is per tenant; otherwise a single marker is used. A failed
     * delete is only logged, and true is still returned, so a marker that stays on disk triggers a
     * reset again on the next cache miss.
     */
    private boolean shouldResetServiceId(String tenantId) {
        File shouldResetServiceIdFile = multiTenantService.isEnabled() ? internalAccessHome.getAccessHome().getBootstrapResetServiceIdForTenant(tenantId) : internalAccessHome.getAccessHome().getBootstrapResetServiceId();
        if (shouldResetServiceIdFile.exists()) {
            log.trace("Found {} file in file system", shouldResetServiceIdFile.getName());
            try {
                Files.deleteIfExists(shouldResetServiceIdFile.toPath());
            } catch (IOException e) {
                log.warn("Couldn't remove {} file", shouldResetServiceIdFile.getName());
            }
            return true;
        }
        return false;
    }
}

/*
 * Manages the hybrid root certificate, which is stored without a private key as a raw PEM
 * certificate in a config row accessed through the DAO, not through the base class's combined
 * key-and-certificate path. importRoot keeps only the text after the "$access$" marker, parses it
 * as a certificate and upserts it. The upsert publishes a hybridTokenCertChange sync event. The
 * shown import path does not touch the in-memory per-tenant pair, and the certificate check is a
 * no-op.
 */
package org.jalrenor.access.server.service.certificate.handler;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.mapping.event.InvalidateHybridKeyCache;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.file.PemHelper;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HybridRootCertificateFileHandler extends CertificateFileHandlerBase {

    /**
     * The same name serves as the DAO config name and as the shared configuration property that
     * the base class reads.
     */
    public static final String SHARED_CONFIG_PROP_KEYS_HYBRID = "hybrid.access.keys";
    public static final String CERT_TYPE = "hybrid";
    private final AccessConfigsDao accessConfigsDao;

    public HybridRootCertificateFileHandler(
            AccessHome accessHome,
            SharedDataService sharedDataService,
            AccessConfigsDao accessConfigsDao,
            ApplicationEventPublisher eventPublisher,
            MultiTenantService multiTenantService) {
        super(accessHome, sharedDataService, eventPublisher, multiTenantService);
        this.accessConfigsDao = accessConfigsDao;
    }


    /***********************
     * Overrides and general
     **********************/

    /**
     * @return root certificate purpose.
     */
    @Override
    public String getCertType() {
        return CERT_TYPE;
    }

    /**
     * Example: "K$access$C" imports "C". Content without the marker gives "", which fails to parse
     * and surfaces as IllegalStateException.
     */
    public void importRoot(String rootContent) {
        String certPEM = StringUtils.substringAfter(rootContent, "$access$");
        importCertificateHybrid(certPEM);
    }

    /**
     * Only publishes the cache invalidation event; stored data is unchanged.
     */
    public void invalidateHybridCache() {
        eventPublisher.publishEvent(new InvalidateHybridKeyCache());
    }

    /**
     * Parse failures are wrapped in IllegalArgumentException and then again in
     * IllegalStateException, so every failure reaches the caller as IllegalStateException.
     */
    private void importCertificateHybrid(String certPEM) {
        log.info("Importing {} certificate.", getCertType());
        try {
            Certificate cert;
            try {
                cert = PemHelper.readCertificate(certPEM);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed reading certificate from imported content.", e);
            }
            persistCertToDB(cert, true);
            log.info("Finished importing {} certificate.", getCertType());
        } catch (Exception e) {
            throw new IllegalStateException("Failed importing certificate.", e);
        }
    }

    /**
     * Updates the row only when it already exists and upsert is true. In every other case,
     * including upsert false with an existing row, it calls createConfig. Any failure is rethrown
     * as IllegalStateException, and only upserts publish a sync event.
     */
    protected void persistCertToDB(Certificate cert, boolean upsert) throws PemGenerationException {
        String opType = upsert ? "upsert" : "insert";
        log.debug("Attempting to {} {} certificate to shared storage", opType, getCertType());
        try {
            String certString = PemHelper.certificateAsPemString(cert);

            // The data is the certificate PEM encoded with the platform default charset, and
            // modified is set to the current epoch millis.
            DbConfig dbConfig = DbConfig.builder()
                    .configName(getSharedConfigProp())
                    .data(certString.getBytes())
                    .modified(ClockUtils.epochMillis())
                    .build();
            if (accessConfigsDao.isConfigExist(getSharedConfigProp()) && upsert) {
                accessConfigsDao.updateConfig(dbConfig);
            } else {
                accessConfigsDao.createConfig(dbConfig);
            }
            if (upsert) {
                eventPublisher.publishEvent(new SyncChange(getSyncChangeType(), ClockUtils.epochMillis(), null));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed persisting certificate to database.", e);
        }
    }

    @Override
    protected String getSharedConfigProp() {
        return SHARED_CONFIG_PROP_KEYS_HYBRID;
    }

    @Override
    protected void verifyCertificateSpec(CertAndKey certAndKey) throws CertificateNotYetValidException, CertificateExpiredException {
        // No verification is performed for hybrid certificates.
    }

    @Override
    protected SyncChangeType getSyncChangeType() {
        return AccessSyncChangeType.hybridTokenCertChange;
    }


}

/*
 * Decides whether this server holds an Artifactory license of Enterprise Plus or Edge type, and
 * caches that boolean. The first isEnterprisePlus call walks the configured licenses and keeps
 * those with both key and server name set that match this server's name. It formats and loads each
 * kept key, then checks the artifactory product type. The answer stays cached until a licenses
 * configuration change calls invalidateCache, and the next call recomputes it.
 */
package org.jalrenor.access.server.service.license;

import java.util.Objects;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.ConfigLicense;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.license.api.License;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseServiceImpl implements LicenseService {
    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);
    private static final String ARTIFACTORY_PRODUCT_NAME = "artifactory";

    private final AccessInternalConfigurationService configurationService;
    /**
     * Guards both computing and clearing the cache, so a reset waits for any computation underway
     * instead of interleaving with it.
     */
    private final Object lock = new Object();
    private SystemService systemService;
    private LicenseManager licenseManager = new LicenseManager();
    /**
     * Null means not yet computed; once set, the value is returned without reading configuration
     * again.
     */
    private Boolean cachedIsEnterprise;

    @Autowired
    public LicenseServiceImpl(AccessInternalConfigurationService configService, SystemService systemService) {
        this.configurationService = configService;
        this.systemService = systemService;

        // Enterprise+ cached value is dependent upon license configuration so needs to be recomputed when that changes
        configurationService.register(AccessConfigurationKey.licenses, diff -> invalidateCache());
    }

    @Override
    public boolean isEnterprisePlus() {
        if (cachedIsEnterprise == null) {
            synchronized (lock) {
                // Repeat the null-check because the value may already have been calculated now that we
                // have the lock
                if (cachedIsEnterprise == null) {
                    cachedIsEnterprise = downstreamIsEnterprisePlus();
                }
            }
        }
        return cachedIsEnterprise;
    }

    private boolean downstreamIsEnterprisePlus() {
        // The filter order matters: null checks run before the name comparison. anyMatch stops at
        // the first qualifying license, and an empty license list yields false.
        return configurationService.getConfiguration().getLicenses().stream()
                .filter(this::requireNonNullConfig)
                .filter(this::filterByThisServiceId)
                .map(ConfigLicense::getKey)
                .map(licenseManager::formatLicenseKey)
                .map(this::loadLicense)
                .filter(Objects::nonNull)
                .anyMatch(this::hasEnterprisePlusProduct);
    }

    private boolean filterByThisServiceId(ConfigLicense licenseConfig) {
        // equals is called on the config's server name, which requireNonNullConfig has already
        // ensured is set. If this server has no name, orElse(null) makes every license mismatch.
        boolean sameServerName = licenseConfig.getServerName().equals(systemService.getAccessServerName().orElse(null));
        if (!sameServerName) {
            log.info("License configuration does not match this Access server name. Ignoring license.");
        }
        return sameServerName;
    }

    private boolean requireNonNullConfig(ConfigLicense licenseConfig) {
        // Entries missing a key or server name are dropped without any log line, unlike name
        // mismatches.
        return licenseConfig.getKey() != null && licenseConfig.getServerName() != null;
    }

    /**
     * Invalidate the {@link #cachedIsEnterprise} cache flag to force it to be recomputed next time
     * {@link #isEnterprisePlus()} is called.
     */
    public void invalidateCache() {
        synchronized (lock) {
            cachedIsEnterprise = null;
        }
    }

    private boolean hasEnterprisePlusProduct(License license) {
        if (license.getProducts() != null) {
            // The product is looked up by the fixed artifactory name. Edge counts the same as
            // Enterprise Plus, and a missing entry gives false.
            Product product = license.getProducts().get(ARTIFACTORY_PRODUCT_NAME);
            return product != null && (product.getType().isEnterprisePlus() || product.getType().isEdge());
        }
        return false;
    }

    private License loadLicense(String licenseKey) {
        try {
            // A key the manager rejects yields null after a warning. That null is filtered out
            // before the product check, so one bad key does not stop the remaining licenses being
            // tried.
            return licenseManager.loadLicense(licenseKey);
        } catch (LicenseException e) {
            log.warn("Invalid license. {}", e.getMessage());
            return null;
        }
    }

}

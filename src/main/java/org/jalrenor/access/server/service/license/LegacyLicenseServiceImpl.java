/*
 * Decides which license tier this Access node holds and turns that into project limits and access
 * checks. A tier holds when any license key configured for this node, or failing that the node's
 * key in the config store, loads and has an artifactory product of a matching type. Each tier
 * answer is memoized for a day; the memoizing suppliers are rebuilt, and the subscription cache
 * invalidated, when the licenses configuration changes, when a matching platform config update
 * arrives or when the license is removed. Project limits come from the subscription type in SaaS
 * and from the license tier and a stored override on premises.
 */
package org.jalrenor.access.server.service.license;

import com.google.common.base.Suppliers;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.ConfigLicense;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SubscriptionConfigurationService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.exception.LicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.PatternMatchUtils;

@Service
public class LegacyLicenseServiceImpl implements LegacyLicenseService {

    private static final Logger log = LoggerFactory.getLogger(LegacyLicenseServiceImpl.class);
    /**
     * Project limits per tier; the SaaS enterprise-plus limit is effectively unbounded.
     */
    private static final long ENTERPRISE_PLUS_TOTAL_PROJECTS = 300L;
    private static final long ENTERPRISE_TOTAL_PROJECTS = 30L;
    private static final long OSS_TOTAL_PROJECTS = 3L;
    private static final long SAAS_TOTAL_PROJECTS = Long.MAX_VALUE;
    private static final String ARTIFACTORY_PRODUCT_NAME = "artifactory";

    /**
     * Formatted with this node's id, giving one key entry per node in the config store.
     */
    private static final String CONFIG_STORE_LICENSE_KEY = "%s.license.key";
    private static final String CONFIG_STORE_LICENSE_KEY_LIKE_PATTERN = "%.license.key";
    /**
     * matches() must cover the whole key, so node1.license.key and access.subscription.type match
     * but node1.license.key.bak does not.
     */
    private static final Pattern CONFIG_STORE_LICENSE_PATTERN = Pattern.compile("(.+)\\.license\\.(key|subscription)|access\\.subscription\\.type"); // detect: nodeID.license.(key|subscription) and access.subscription.type
    private static final String CONFIG_STORE_MAX_PROJECTS = "license.projects.total";
    private static final String CONFIG_STORE_LICENSE_SUBSCRIPTION = "%s.license.subscription";

    private final InternalConfigurationServicePool configurationService;
    private final JFConfigService jfConfigService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final LicenseManager licenseManager = new LicenseManager();
    private final LicenseMapper licenseMapper;
    private final SubscriptionConfigurationService subscriptionConfigurationService;

    /**
     * Not final: initCache replaces them, which is how invalidation takes effect; the next call on
     * a fresh supplier reloads the licenses.
     */
    private Supplier<Boolean> isEnterprisePlus;
    private Supplier<Boolean> isEnterprise;
    private Supplier<Boolean> isPro;
    private Supplier<Boolean> isEdge;
    private Supplier<Boolean> isTrial;

    @Autowired
    public LegacyLicenseServiceImpl(InternalConfigurationServicePool configService, JFConfigService jfConfigService,
                                    AccessNodeIdProvider accessNodeIdProvider, LicenseMapper licenseMapper,
                                    SubscriptionConfigurationService subscriptionConfigurationService) {
        this.configurationService = configService;
        this.jfConfigService = jfConfigService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.licenseMapper = licenseMapper;
        this.subscriptionConfigurationService = subscriptionConfigurationService;
        // Suppliers are built before the listener is registered, so a change callback finds them
        // already set.
        initCache();
        configurationService.register(AccessConfigurationKey.licenses, diffResult -> invalidateCache());
    }

    @Override
    public boolean isEnterprisePlus() {
        return isEnterprisePlus.get();
    }

    @Override
    public boolean isEnterprise() {
        return isEnterprise.get();
    }

    @Override
    public boolean isPro() {
        return isPro.get();
    }

    @Override
    public boolean isEdge() {
        return isEdge.get();
    }

    @Override
    public boolean isTrial() {
        return isTrial.get();
    }

    @Override
    public boolean isEnterpriseX() {
        // Needs an enterprise license, trial included, plus an ENTERPRISE_XRAY_TEAM or
        // ENTERPRISE_PLUS subscription.
        return isEnterprise() && (
                Objects.equals(getSubscriptionType(), SubscriptionType.ENTERPRISE_XRAY_TEAM)
                        || Objects.equals(getSubscriptionType(), SubscriptionType.ENTERPRISE_PLUS)
        );
    }

    private boolean isEnterpriseSubscription() {
        return Objects.equals(getSubscriptionType(), SubscriptionType.ENTERPRISE_TEAM)
                || Objects.equals(getSubscriptionType(), SubscriptionType.ENTERPRISE_XRAY_TEAM);
    }

    private boolean isEnterprisePlusSubscription() {
        return Objects.equals(getSubscriptionType(), SubscriptionType.ENTERPRISE_PLUS);
    }

    @Override
    public SubscriptionType getSubscriptionType() {
        return subscriptionConfigurationService.getSubscriptionType();
    }

    private boolean hasAppropriateLicense(Predicate<License> desiredLicense) {
        // Skips entries lacking a key or server name before matching, so isServerNameMatchNodeId
        // never gets a null server name, then keeps only this node's entries, normalizes and loads
        // each key, and drops keys that fail to load. The first license passing the predicate
        // decides true; Optional.or queries the config store only when none does, and false is
        // returned if that also finds nothing.
        return configurationService.getInternalConfigurationService().getConfiguration().getLicenses().stream()
                .filter(this::requireNonNullConfig)
                .filter(this::filterByThisServiceId)
                .map(ConfigLicense::getKey)
                .map(licenseManager::formatLicenseKey)
                .map(this::loadLicense)
                .filter(Objects::nonNull)
                .map(desiredLicense::test)
                .filter(Boolean::booleanValue)
                .findAny()
                .or(() -> hasAppropriateLicenseInConfigStore(desiredLicense))
                .orElse(false);
    }

    @Nonnull
    private Optional<Boolean> hasAppropriateLicenseInConfigStore(Predicate<License> desiredLicense) {
        // A blank key is dropped before loading, and an invalid one yields null from loadLicense,
        // which Optional.map turns into empty, so both end as false in the caller.
        return jfConfigService.getConfigOptional(String.format(CONFIG_STORE_LICENSE_KEY, accessNodeIdProvider.getId()))
                .map(ConfigModel::getConfig)
                .map(licenseManager::formatLicenseKey)
                .filter(Predicate.not(String::isBlank))
                .map(this::loadLicense)
                .map(desiredLicense::test)
                .filter(Boolean::booleanValue);
    }

    public void setMaxTotalProject(long max) {
        if (this.isEnterprisePlus()) {
            // The value is stored as a decimal string, replacing whatever was there;
            // getMaxNumberOfProjectsOnPrem parses it back.
            jfConfigService.setConfigAtomic(CONFIG_STORE_MAX_PROJECTS, config -> Long.toString(max));
        } else {
            throw new IllegalArgumentException("Could not set max total of projects. No Enterprise Plus license found");
        }
    }

    private long getMaxNumberOfProjectsSaas() {
        long maxProjects = OSS_TOTAL_PROJECTS;
        // Example: an ENTERPRISE_TEAM subscription with no enterprise-plus license gives 30; any
        // enterprise-plus subscription or license gives Long.MAX_VALUE; anything else stays at 3.
        if (isEnterprisePlusSubscription() || isEnterprisePlus()) {
            maxProjects = SAAS_TOTAL_PROJECTS;
        } else if (isEnterpriseSubscription()) {
            maxProjects = ENTERPRISE_TOTAL_PROJECTS;
        }
        log.debug("subscription type is {}, max number of projects is {}", getSubscriptionType(), maxProjects);
        return maxProjects;
    }

    private long getMaxNumberOfProjectsOnPrem() {
        if (isEnterprisePlus()) {
            // The stored override applies only with enterprise-plus, defaulting to 300; a
            // non-numeric stored value makes Long.valueOf throw NumberFormatException.
            return jfConfigService.getConfigOptional(CONFIG_STORE_MAX_PROJECTS)
                    .map(ConfigModel::getConfig)
                    .map(Long::valueOf)
                    .orElse(ENTERPRISE_PLUS_TOTAL_PROJECTS);
        } else if (isEnterprise()) {
            // isEnterprise also counts trial licenses, so a trial gets 30 here.
            return ENTERPRISE_TOTAL_PROJECTS;
        }
        return OSS_TOTAL_PROJECTS;
    }

    @Override
    public long getMaxNumberOfProject() {
        if (this.configurationService.getInternalConfigurationService().getSystemConfiguration().getIsSaas()) {
            return getMaxNumberOfProjectsSaas();
        }
        return getMaxNumberOfProjectsOnPrem();
    }

    /**
     * Predicate which match the configuration by the current node Id
     *
     * @return <code>true</code> if the provided License config match the provided server ID
     */
    private boolean filterByThisServiceId(ConfigLicense licenseConfig) {
        boolean isServerNameMatchNodeId = isServerNameMatchNodeId(licenseConfig.getServerName(), accessNodeIdProvider.getId());
        if (!isServerNameMatchNodeId) {
            log.debug("License configuration does not match this Access server name. Ignoring license.");
        }
        return isServerNameMatchNodeId;
    }

    /**
     * Check if the provided services Id are matching. <br>
     * In SaaS the <code>serverName</code> may be a pattern and the method <code>simpleMatch</code> is used<br>
     * else the equality is used
     */
    protected boolean isServerNameMatchNodeId(String serverName, String nodeId) {
        // simpleMatch supports * wildcards, so in SaaS a server name of node-* matches the node id
        // node-7; on premises the names must be equal.
        if (this.configurationService.getInternalConfigurationService().getSystemConfiguration().getIsSaas()) {
            return PatternMatchUtils.simpleMatch(serverName, nodeId);
        }
        return serverName.equals(nodeId);
    }

    private boolean requireNonNullConfig(ConfigLicense licenseConfig) {
        return licenseConfig.getKey() != null && licenseConfig.getServerName() != null;
    }

    public void invalidateCache() {
        // Rebuilding the suppliers discards every cached tier answer at once; the subscription
        // service keeps its own cache, so it is invalidated too.
        initCache();
        subscriptionConfigurationService.invalidateCache();
    }

    private void initCache() {
        isEnterprisePlus = Suppliers.memoizeWithExpiration(() -> hasAppropriateLicense(this::hasEnterprisePlusProduct), 1, TimeUnit.DAYS);
        isEnterprise = Suppliers.memoizeWithExpiration(() -> hasAppropriateLicense(this::hasEnterpriseProduct), 1, TimeUnit.DAYS);
        isPro = Suppliers.memoizeWithExpiration(() -> hasAppropriateLicense(this::hasProProduct), 1, TimeUnit.DAYS);
        isEdge = Suppliers.memoizeWithExpiration(() -> hasAppropriateLicense(this::hasEdgeProduct), 1, TimeUnit.DAYS);
        isTrial = Suppliers.memoizeWithExpiration(() -> hasAppropriateLicense(this::hasTrialProduct), 1, TimeUnit.DAYS);
    }

    @Override
    public void removeLicense() {
        // The key and the subscription entries of this node are deleted together, then the cache
        // is reset so the next tier check no longer finds the removed key.
        jfConfigService.deleteConfigs(Set.of(
                    String.format(CONFIG_STORE_LICENSE_KEY, accessNodeIdProvider.getId()),
                    String.format(CONFIG_STORE_LICENSE_SUBSCRIPTION, accessNodeIdProvider.getId())
            )
        );
        this.invalidateCache();
        log.debug("License removed for server `{}`", accessNodeIdProvider.getId());
    }

    @EventListener(PlatformConfigUpdate.class)
    public void listenToLicenseChanges(PlatformConfigUpdate update) {
        // && binds tighter than ||, so a full invalidation always resets the cache, while a single
        // update does so only when its key matches the license pattern.
        if (update.getType() == PlatformConfigUpdateType.FULL_INVALIDATION
                || update.getType() == PlatformConfigUpdateType.UPDATE &&
                CONFIG_STORE_LICENSE_PATTERN.matcher(update.getConfigKey()).matches()) {
            this.invalidateCache();
        }
    }

    private boolean hasTrialProduct(License license) {
        return hasValidLicenseProduct(license, List.of(Product.Type::isTrial));
    }

    private boolean hasEdgeProduct(License license) {
        return hasValidLicenseProduct(license, List.of(Product.Type::isEdge));
    }

    // enterprise-plus, with edge licenses also counted as enterprise-plus
    private boolean hasEnterprisePlusProduct(License license) {
        return hasValidLicenseProduct(license, List.of(Product.Type::isEnterprisePlus, Product.Type::isEdge));
    }

    // enterprise, with trial licenses also counted as enterprise
    private boolean hasEnterpriseProduct(License license) {
        return hasValidLicenseProduct(license, List.of(Product.Type::isEnterprise, Product.Type::isTrial));
    }

    private boolean hasProProduct(License license) {
        return hasValidLicenseProduct(license, List.of(Product.Type::isPro));
    }

    /**
     * Only the artifactory product entry is inspected; the license qualifies if any validator
     * accepts its type, and a license without products never does.
     */
    private boolean hasValidLicenseProduct(License license, List<Function<Product.Type, Boolean>> licensesValidators) {
        if (license.getProducts() != null) {
            Product product = license.getProducts().get(ARTIFACTORY_PRODUCT_NAME);
            return product != null && licensesValidators.stream().anyMatch(v -> v.apply(product.getType()));
        }
        return false;
    }

    @Override
    public License loadLicense(String licenseKey) {
        try {
            // Invalid keys are logged and mapped to null; callers filter the nulls out.
            return licenseMapper.map(licenseManager.loadLicense(licenseKey));
        } catch (LicenseException e) {
            log.warn("Invalid license. ", e);
            return null;
        }
    }

    @Override
    public String hashLicenseKey(String licenseKey) {
        return licenseManager.licenseKeyHash(licenseKey);
    }

    @Override
    public Stream<String> getJpdLicenseKeys() {
        // Collects each stored license key matching the pattern, normalized, with blank values
        // dropped.
        return jfConfigService.getConfigByPattern(CONFIG_STORE_LICENSE_KEY_LIKE_PATTERN).stream()
                .map(ConfigModel::getConfig)
                .map(licenseManager::formatLicenseKey)
                .filter(Predicate.not(String::isBlank));
    }

    public void assertPublicApiEnabledByLicense() {
        if (this.configurationService.getInternalConfigurationService().getSystemConfiguration().getIsSaas()) {
            return; // In saas pro license is not needed in order to use public API
        }

        if (!isPro()) {
            throw new ForbiddenException("Pro license required for operation");
        }
    }

    public void assertSufficientLicense(Product.Type licenseType) {
        // The switch has no default, so every Product.Type constant must be listed for it to
        // compile; commercial and trial types need Pro, while the enterprise-plus, edge and
        // archive families need enterprise-plus.
        boolean sufficient = switch (licenseType) {
            case OSS -> true;
            case COMMERCIAL, COMMERCIAL_XWE, TRIAL, TRIAL_XWE -> isPro();
            case ENTERPRISE -> isEnterprise();
            case ENTERPRISE_PLUS_TRIAL, ENTERPRISE_PLUS, EDGE_TRIAL, EDGE, ARCHIVE_TRIAL, ARCHIVE ->
                    isEnterprisePlus();
        };
        if (!sufficient) {
            throw new ForbiddenException("Insufficient license");
        }
    }

    @Override
    public boolean isEntitledByLicense(Product.Type licenseType) {
        // Same mapping as assertSufficientLicense, returning the answer instead of throwing.
        return switch (licenseType) {
            case OSS -> true;
            case COMMERCIAL, COMMERCIAL_XWE, TRIAL, TRIAL_XWE -> isPro();
            case ENTERPRISE -> isEnterprise();
            case ENTERPRISE_PLUS_TRIAL, ENTERPRISE_PLUS, EDGE_TRIAL, EDGE, ARCHIVE_TRIAL, ARCHIVE ->
                    isEnterprisePlus();
        };
    }

    public void assertSufficientSubscription(SubscriptionType desiredSubscription) {
        // An enterprise-plus license passes outright; otherwise enum compareTo follows the
        // declaration order of SubscriptionType, so a subscription declared before the desired one
        // is insufficient.
        if (!isEnterprisePlus() && getSubscriptionType().compareTo(desiredSubscription) < 0) {
            throw new ForbiddenException("Insufficient subscription");
        }
    }
}

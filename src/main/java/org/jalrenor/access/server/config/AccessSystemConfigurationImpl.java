/*
 * Resolves the access service's runtime settings for the rest of the server, reading keys from the
 * SysConfig instance and, for tenant-scoped keys, from the multi-tenant service first.
 * Tenant-scoped lookups take the tenant registry or tenant context value when present, then fall
 * back to SysConfig, then to a built-in default, while plain settings read SysConfig alone. The
 * constructor builds the sub-configuration objects once from the same SysConfig, and their getters
 * hand out those shared instances. Parsing helpers turn raw strings into maps, lists and numbers.
 * Several of them wrap parse failures in an IllegalArgumentException naming the key prefix; the
 * batch size and subscription type instead log a warning and use a default.
 */
package org.jalrenor.access.server.config;

import com.google.common.base.Strings;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.sysconf.JoinKeyData;
import com.jalrenor.sysconf.MissingKeyException;
import com.jalrenor.sysconf.SysConfig;

import io.vavr.control.Try;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.db.service.DbConnectionDetails;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.configuration.CasConfig;
import org.jalrenor.access.server.service.configuration.CasOutboxConfig;
import org.jalrenor.access.server.service.configuration.EventConfigSpec;
import org.jalrenor.access.server.service.configuration.JFConfigConfig;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.configuration.SyncConfig;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.configuration.ThreadDumpConfig;
import org.jalrenor.access.server.service.configuration.TokenCacheConfigSpec;
import org.jalrenor.access.server.service.configuration.WorkerConfig;
import org.jalrenor.common.StringList;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.jalrenor.storage.DbProperties;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccessSystemConfigurationImpl implements SystemConfiguration {
    /**
     * Prefix joined onto most access-owned keys, so the suffix http.port is read as
     * access.http.port; keys in the shared. or router. namespaces are read without it.
     */
    private static final String SERVICE_PREFIX = "access.";

    private static final String KEY_SAAS_CUSTOMER_NAME = "shared.system.customerName";
    private static final int DEFAULT_ACCESS_HTTP_PORT = 8040;
    private static final int DEFAULT_ACCESS_GRPC_PORT = 8045;
    private static final int DEFAULT_ACCESS_MAX_INBOUND_METADATA_SIZE = 8192;
    /**
     * 4_194_304 is 4 × 1024 × 1024; it is the fallback for the key in
     * KEY_GRPC_INBOUND_MESSAGE_SIZE.
     */
    private static final int DEFAULT_ACCESS_MAX_INBOUND_MESSAGE_SIZE = 4_194_304;
    /**
     * Fallbacks for the three values returned by getDistributedCacheRetryParameters, in the same
     * order: with no key set anywhere that method returns [60000, 250, 2].
     */
    private static final int DEFAULT_ACCESS_DISTRIBUTED_CACHE_MAX_WAIT_TIME = 60_000;
    private static final int DEFAULT_ACCESS_DISTRIBUTED_CACHE_RETRY_BASE_INTERVAL_MSEC = 250;
    private static final int DEFAULT_ACCESS_DISTRIBUTED_CACHE_RETRY_MULTIPLIER = 2;
    private static final boolean DEFAULT_USE_EXTERNAL_TOPOLOGY = false;
    private static final String KEY_USE_EXTERNAL_TOPOLOGY = SERVICE_PREFIX + "useExternalTopology";
    private static final String KEY_GRPC_INBOUND_MESSAGE_SIZE = SERVICE_PREFIX + "grpc.maxInboundMessageSize";
    /**
     * Keys looked up in the tenant-supplied database map by getDbConnectionDetails; when that map
     * is empty the values come from DbProperties instead.
     */
    public static final String ACCESS_DATABASE_PASSWORD = "access.database.password";
    public static final String ACCESS_DATABASE_USERNAME = "access.database.username";
    public static final String ACCESS_DATABASE_URL = "access.database.url";
    public static final String ACCESS_DATABASE_BATCH_SIZE = "access.database.batchSize";
    public static final String ACCESS_DATABASE_SNOWFLAKE_ID = SERVICE_PREFIX + "database.snowflakeId";
    /**
     * Shared runtime flag read by getIsSaas from SysConfig only, defaulting to false.
     */
    public static final String IS_SAAS = "shared.runtime.isSaas";
    public static final String KEY_SAAS_TECHNICAL_SERVER_NAME = SERVICE_PREFIX + "system.technicalServerName";
    public static final String MULTI_TENANT_SERVICE_TYPES = "shared.multiTenant.serviceTypes";
    public static final String ACCESS_TRUSTED_CERTIFICATE_KEY = "access.trusted";
    public static final String ACCESS_KEYS_ROOT_CRT = SERVICE_PREFIX + "keys.root.crt";
    public static final String JOIN_KEY = "system.shared.security.joinKey";
    /**
     * Kept private; only the certificate key names built from it below are exposed.
     */
    private static final String ACCESS_KEYS = SERVICE_PREFIX + "keys.";
    public static final String ACCESS_KEYS_CA_PRIVATE_KEY = ACCESS_KEYS + "ca.private.key";
    public static final String ACCESS_KEYS_CA_CRT = ACCESS_KEYS + "ca.crt";
    public static final String ACCESS_KEYS_PRIVATE_KEY = ACCESS_KEYS + "private.key";
    /**
     * Both cache keys sit under shared. with no SERVICE_PREFIX, and getDistributedCacheInfo reads
     * them from SysConfig only, unlike the retry keys under access.distributed_cache., which
     * consult the tenant registry first.
     */
    public static final String ACCESS_DISTRIBUTED_CACHE_PREFIX_KEY = "shared.cache";
    public static final String ACCESS_DISTRIBUTED_CACHE_CONNECTIONS_KEY = ACCESS_DISTRIBUTED_CACHE_PREFIX_KEY + ".url";
    public static final String ACCESS_DISTRIBUTED_CACHE_PARAMETERS_KEY = ACCESS_DISTRIBUTED_CACHE_PREFIX_KEY + ".params";

    public static final String ACCESS_DISTRIBUTED_CACHE_RETRY_PREFIX = SERVICE_PREFIX + "distributed_cache.";
    public static final String ACCESS_DISTRIBUTED_CACHE_RETRY_MAX_WAIT = ACCESS_DISTRIBUTED_CACHE_RETRY_PREFIX + "retry_max_timeout";
    public static final String ACCESS_DISTRIBUTED_CACHE_RETRY_BASE_INTERVAL = ACCESS_DISTRIBUTED_CACHE_RETRY_PREFIX + "retry_base_interval";
    public static final String ACCESS_DISTRIBUTED_CACHE_RETRY_MULTIPLIER = ACCESS_DISTRIBUTED_CACHE_RETRY_PREFIX + "retry_multiplier";
    private static final String ACCESS_METRICS_ENABLED = SERVICE_PREFIX + "metrics.enabled";
    public static final String KEY_NEW_ENTITLEMENT_FLOW = SERVICE_PREFIX + "subscription.useNewEntitlementFlow";
    public static final String KEY_SUBSCRIPTION_TYPE = SERVICE_PREFIX + "subscription.type";
    public static final String KEY_SUBSCRIPTION_IS_TRIAL = SERVICE_PREFIX + "subscription.isTrial";
    public static final String KEY_SUBSCRIPTION_IS_EDGE = SERVICE_PREFIX + "subscription.isEdge";
    public static final String SYSTEM_TENANT_KEY = SERVICE_PREFIX + "system.tenantRoot";
    /**
     * The SysConfig keys getCertificates falls back to when the tenant supplies no certificates;
     * each present key becomes a map entry under its own full key name.
     */
    private static final Set<String> certificatesKeys = Set.of(ACCESS_KEYS_ROOT_CRT, ACCESS_KEYS_CA_PRIVATE_KEY, ACCESS_KEYS_CA_CRT, ACCESS_KEYS_PRIVATE_KEY);
    public static final String SHARED_SECURITY = "shared.security";
    public static final String ACCESS_PATCH_YAML_ENABLED = SERVICE_PREFIX + "accessConfigPatchYamlEnabled";
    public static final String ACCESS_PATCH_YAML_DATA = SERVICE_PREFIX + "accessConfigPatchYaml";
    public static final String ADDITIONAL_JOIN_KEYS = SHARED_SECURITY + ".additionalJoinKeys";

    /**
     * Prefix for the SaaS registry client settings; getSaasRegistryClientInfo requires username,
     * password and endpoints and treats namespace as optional.
     */
    public static final String ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY = "shared.multiTenant.saasRegistryClient";

    public static final String ACCESS_SAAS_REGISTRY_CLIENT_USERNAME = ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY + ".username";
    public static final String ACCESS_SAAS_REGISTRY_CLIENT_PASSWORD = ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY + ".password";
    public static final String ACCESS_SAAS_REGISTRY_CLIENT_ENDPOINTS = ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY + ".endpoints";
    public static final String ACCESS_SAAS_REGISTRY_CLIENT_NAMESPACE = ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY + ".namespace";
    public static final String ACCESS_AUDIT_LOGGING_ENABLED = "access.logging.audit.enabled";

    /**
     * A convenience property for the common SysConfig instance.
     */
    private final SysConfig sysConfig;

    /**
     * Consulted before sysConfig for tenant-scoped keys, certificates, database details and keys;
     * it is also passed to JFConfigConfig.
     */
    private final MultiTenantService multiTenantService;

    private final TokenCacheConfigSpec tokenCacheConfigSpec;

    private final JobSchedulerConfig jobSchedulerConfig;

    private final DbProperties dbProperties;

    private final EventConfigSpec eventConfig;
    private final SyncConfig syncConfig;
    private final WorkerConfig workerConfig;
    private final JFConfigConfig jfconfigConfig;

    private final ThreadDumpConfig threadDumpConfig;
    private final CasConfig casConfig;
    private final CasOutboxConfig casOutboxConfig;

    /**
     * Builds each sub-configuration once from the same SysConfig; the matching getters return
     * these instances, so every caller shares one object per kind.
     */
    public AccessSystemConfigurationImpl(AccessHome accessHome, MultiTenantService multiTenantService, DbProperties dbProperties) {
        this.sysConfig = accessHome.getSysConf();
        this.multiTenantService = multiTenantService;
        this.dbProperties = dbProperties;
        tokenCacheConfigSpec = new TokenCacheConfigSpec(sysConfig);
        eventConfig = new EventConfigSpec(sysConfig);
        syncConfig = new SyncConfig(sysConfig);
        workerConfig = new WorkerConfig(sysConfig);
        jobSchedulerConfig = new JobSchedulerConfig(sysConfig);
        // The only sub-configuration that is also given the multi-tenant service.
        jfconfigConfig = new JFConfigConfig(sysConfig, multiTenantService);
        threadDumpConfig = new ThreadDumpConfig(sysConfig);
        casConfig = new CasConfig(sysConfig);
        casOutboxConfig = new CasOutboxConfig(sysConfig);
    }

    /**
     * Read from the shared router. namespace rather than access., and enabled when the key is
     * unset.
     */
    @Override
    public boolean isRouterEnabled() {
        return sysConfig.getBoolean("router.enabled", true);
    }

    /**
     * Defaults to 50 threads; the same value is the fallback for getGrpcConnectorMaxThreads.
     */
    @Override
    public int getTomcatConnectorMaxThreads() {
        return sysConfig.getInt("access.tomcat.connector.maxThreads", 50);
    }

    @Override
    public String getRouterUrl() {
        return sysConfig.helper().getRouterUrl();
    }

    /**
     * Defaults to 8046; getBrokerUrl builds its fallback address from this port.
     */
    @Override
    public int getRouterPort() {
        return sysConfig.getInt("router.entrypoints.internalPort", 8046);
    }

    @Override
    public int getRouterExternalPort() {
        return sysConfig.getInt("router.entrypoints.externalPort", 8082);
    }

    @Override
    public int getHttpServerPort() {
        return sysConfig.getInt(SERVICE_PREFIX + "http.port", DEFAULT_ACCESS_HTTP_PORT);
    }

    @Override
    public int getGrpcServerPort() {
        return sysConfig.getInt(SERVICE_PREFIX + "grpc.port", DEFAULT_ACCESS_GRPC_PORT);
    }

    public boolean isGrpcLimitPerTenantEnabled() {
        return sysConfig.getBoolean(SERVICE_PREFIX + "grpc.perTenantLimitEnabled", true);
    }

    /**
     * Falls back to the Tomcat connector maximum, so raising access.tomcat.connector.maxThreads
     * also raises the gRPC maximum unless the gRPC key is set.
     */
    public int getGrpcConnectorMaxThreads() {
        return sysConfig.getInt(SERVICE_PREFIX + "grpc.connector.maxThreads", getTomcatConnectorMaxThreads());
    }

    /**
     * Falls back to a quarter of the gRPC maximum using integer division: with no thread keys set,
     * the maximum is 50 and the minimum is 50 / 4 = 12; a maximum below 4 gives a minimum of 0.
     */
    public int getGrpcConnectorMinThreads() {
        return sysConfig.getInt(SERVICE_PREFIX + "grpc.connector.minThreads", getGrpcConnectorMaxThreads() / 4);
    }

    public int getGrpcConnectorThreadKeepAliveSecs() {
        return sysConfig.getInt(SERVICE_PREFIX + "grpc.connector.threadsKeepAliveSecs", 60);
    }

    public int getGrpcMaxInboundMetadataSize() {
        return sysConfig.getInt(SERVICE_PREFIX + "grpc.maxInboundMetadataSize", DEFAULT_ACCESS_MAX_INBOUND_METADATA_SIZE);
    }

    public int getGrpcMaxInboundMessageSize() {
        return sysConfig.getInt(KEY_GRPC_INBOUND_MESSAGE_SIZE, DEFAULT_ACCESS_MAX_INBOUND_MESSAGE_SIZE);
    }

    @Override
    public boolean getSkipDefaultAdminCreation() {
        return sysConfig.getBoolean(SERVICE_PREFIX + "startUpSkipDefaultAdmin", false);
    }

    /**
     * True when either key is true; both default to false, so leaving both unset disables the
     * feature.
     */
    @Override
    public boolean isJFConnectEnabled() {
        return sysConfig.getBoolean("jfconnect.enabled", false)
                || sysConfig.getBoolean("jflink.enabled", false);
    }

    @Override
    public JFConfigConfig getJFConfigConfig() {
        return jfconfigConfig;
    }

    @Override
    public JobSchedulerConfig getJobSchedulerConfig() {
        return jobSchedulerConfig;
    }

    @Override
    public ThreadDumpConfig getThreadDumpConfig() {
        return threadDumpConfig;
    }

    @Override
    public CasConfig getCasConfig() {
        return casConfig;
    }

    @Override
    public CasOutboxConfig getCasOutboxConfig() {
        return casOutboxConfig;
    }

    /**
     * The event bus broker the CAS outbox is flushed to: {@code access.cas.brokerUrl}, else the broker behind the
     * local router.
     */
    @Override
    public String getBrokerUrl() {
        return sysConfig.get("access.cas.brokerUrl").filter(StringUtils::isNotBlank)
                .orElseGet(() -> "http://localhost:" + getRouterPort() + "/jfbus");
    }

    @Override
    public boolean isJfmeltEnabled() {
        return sysConfig.getBoolean(SERVICE_PREFIX + "jfmelt.enabled", false);
    }

    @Override
    public String getSaasCustomerName() {
        return sysConfig.get(KEY_SAAS_CUSTOMER_NAME, "");
    }

    /**
     * A blank value is reported as absent, so callers see either a non-blank name or an empty
     * Optional.
     */
    @Override
    public Optional<String> getSaasTechnicalServerName() {
        return sysConfig.get(KEY_SAAS_TECHNICAL_SERVER_NAME).filter(StringUtils::isNotBlank);
    }

    @Override
    public boolean getIsSaas() {
        return sysConfig.getBoolean(IS_SAAS, false);
    }

    /**
     * Read from SysConfig only and enabled by default, whereas the patch content in
     * getAccessPatchYamlData is looked up in the tenant registry first.
     */
    public boolean isAccessYamlPatchEnabled() {
        return sysConfig.getBoolean(ACCESS_PATCH_YAML_ENABLED, true);
    }

    @Override
    public String getAccessPatchYamlData() {
        // May return null when neither the tenant registry nor SysConfig has the key.
        return getStringByKey(ACCESS_PATCH_YAML_DATA);
    }

    /**
     * An absent key gives an immutable empty list; a present value is handed to StringList as one
     * raw string.
     */
    @Override
    public List<String> getMultiTenantServiceTypes() {
        Optional<String> serviceTypes = sysConfig.get(MULTI_TENANT_SERVICE_TYPES);
        if (serviceTypes.isEmpty()) {
            return List.of();
        }
        return new StringList(serviceTypes.get());
    }

    /**
     * @return whether an external topology is used, read under the key {@code access.useExternalTopology}
     * from the tenant registry first and then from system.yaml.
     */
    @Override
    public boolean getUseExternalTopology() {
        return getBooleanByKey(KEY_USE_EXTERNAL_TOPOLOGY, DEFAULT_USE_EXTERNAL_TOPOLOGY);
    }


    /*
    This method retrieves the trusted certificates.
    The Base64-encoded certificates from the tenant context (etcd) are used when present;
    otherwise they are read from system.yaml under access.trusted as comma-separated key:value pairs.
    */
    @Override
    public Map<String, String> getTrustedCertificate() throws IllegalArgumentException {
        // Certificate from etcd has a higher priority
        Map<String, String> trustedCertificatesFromEtcd = getTrustedCertificatesFromEtcd();
        // A null result means the tenant context had no trusted certificates, so the SysConfig
        // value is used; a non-empty tenant map replaces it completely rather than being merged
        // with it.
        if (trustedCertificatesFromEtcd != null) {
            return trustedCertificatesFromEtcd;
        }
        // Any failure while parsing the comma-separated pairs is rethrown as one
        // IllegalArgumentException naming access.trusted. This covers the format errors below and
        // a name repeated in the list, which makes Collectors.toMap throw. An absent key yields an
        // empty map.
        try {
            return sysConfig.get(ACCESS_TRUSTED_CERTIFICATE_KEY)
                    .map(this::extractCertificatesFromYaml)
                    .orElse(Collections.emptyMap());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to extract certificates from system.yaml under " + ACCESS_TRUSTED_CERTIFICATE_KEY, e);
        }
    }

    /**
     * Returns null, not an empty map, when the tenant context holds nothing, which is how
     * getTrustedCertificate knows to fall back. Each value is Base64-decoded, and one undecodable
     * value fails the whole lookup with IllegalArgumentException rather than skipping that entry.
     */
    @Nullable
    private Map<String, String> getTrustedCertificatesFromEtcd() {
        Map<String, String> trustedCertificatesFromEtcdBase64 = multiTenantService.getAdditionalPropertiesFromTenantContext(ACCESS_TRUSTED_CERTIFICATE_KEY, true);
        if (!trustedCertificatesFromEtcdBase64.isEmpty()) {
            try {
                return trustedCertificatesFromEtcdBase64.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> new String(Base64.getDecoder().decode(entry.getValue()))));
            } catch (IllegalArgumentException e) {
                String errorMessage = "Failed to decode trusted certificates from etcd.";
                throw new IllegalArgumentException(errorMessage, e);
            }
        }
        return null;
    }

    @Override
    public String getRootCert() {
        return getStringByKey(ACCESS_KEYS_ROOT_CRT);
    }

    /**
     * Like getStringByKey but goes through getValueByKeyUnsafe. Its TenantRegistryException is
     * caught and logged at debug, so a registry failure falls back to SysConfig instead of
     * propagating. Returns null when neither source has the key.
     */
    @Nullable
    private String getStringByKeyUnsafe(String key) {
        try {
            Optional<String> tenantRegistryValue = multiTenantService.getValueByKeyUnsafe(key);
            if (tenantRegistryValue.isPresent()) {
                log.trace("Resolved {} from tenant registry", key);
                return tenantRegistryValue.get();
            }
        } catch (TenantRegistryException e) {
            log.debug("key: {} not found in etcd", key, e);
        }
        return getStringFromSystemYaml(key);
    }

    /**
     * Tenant registry first, then SysConfig, else null. A present but empty registry value is
     * returned as is and does not fall back, unlike in getBooleanByKey.
     */
    @Nullable
    private String getStringByKey(String key) {
        Optional<String> tenantRegistryValue = multiTenantService.getValueByKey(key);
        if  (tenantRegistryValue.isPresent()) {
            log.trace("Resolved {} from tenant registry", key);
            return tenantRegistryValue.get();
        }
        return getStringFromSystemYaml(key);
    }

    /**
     * Only a non-empty registry value is used; an empty one falls through to SysConfig and then to
     * the default. Boolean.parseBoolean accepts true in any letter case, and every other text,
     * such as yes or 1, reads as false.
     */
    private boolean getBooleanByKey(String key, boolean defaultValue) {
        Optional<String> tenantRegistryValue = multiTenantService.getValueByKey(key);
        if  (tenantRegistryValue.isPresent() && !Strings.isNullOrEmpty(tenantRegistryValue.get())) {
            log.trace("Resolved {} from tenant registry", key);
            return Boolean.parseBoolean(tenantRegistryValue.get());
        }
        return sysConfig.getBoolean(key, defaultValue);
    }

    /**
     * SysConfig only; null when the key is absent, which callers such as getNodeId treat as
     * missing.
     */
    @Nullable
    private String getStringFromSystemYaml(String key) {
        Optional<String> sysConfigValue = sysConfig.get(key);
        if (sysConfigValue.isPresent()) {
            log.trace("Resolved {} from sysConfig", key);
            return sysConfigValue.get();
        }
        return null;
    }

    /**
     * Tenant certificates win as a whole when non-empty. Otherwise only the keys in
     * certificatesKeys that SysConfig has become entries, so the map holds between zero and four
     * entries, keyed by the full configuration key names.
     */
    @Override
    public Map<String, String> getCertificates() {
        Map<String, String> tenantCertificatesFromEtcd = multiTenantService.getTenantCertificates();
        if (!tenantCertificatesFromEtcd.isEmpty()) {
            return tenantCertificatesFromEtcd;
        }
        return certificatesKeys.stream()
                .filter(key -> sysConfig.get(key).isPresent())
                .collect(Collectors.toMap(key -> key, key -> sysConfig.get(key).orElse("")));
    }

    /**
     * Returns both entries only when both keys hold non-blank text. If either is missing or blank
     * the result is an empty map, never a partial one. The returned Map.of is immutable.
     */
    @Override
    public Map<String, String> getDistributedCacheInfo() {
        try {
            Optional<String> connectionString = sysConfig.get(ACCESS_DISTRIBUTED_CACHE_CONNECTIONS_KEY);
            Optional<String> paramsString = sysConfig.get(ACCESS_DISTRIBUTED_CACHE_PARAMETERS_KEY);

            if (connectionString.filter(StringUtils::isNotBlank).isEmpty() || paramsString.filter(StringUtils::isNotBlank).isEmpty()) {
                return Collections.emptyMap();
            }

            return Map.of(ACCESS_DISTRIBUTED_CACHE_CONNECTIONS_KEY, connectionString.get(),
                    ACCESS_DISTRIBUTED_CACHE_PARAMETERS_KEY, paramsString.get());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to extract cache data from system.yaml under " + ACCESS_DISTRIBUTED_CACHE_PREFIX_KEY, e);
        }
    }

    // return [maxRetryTimeout, retryInterval, retryMultiplier]
    @Override
    public List<Integer> getDistributedCacheRetryParameters() {
        // Each of the three values is resolved the same way: a registry value is used only if
        // StringUtils.isNumeric accepts it, meaning all digits. So an empty string, -5 or 1.5
        // falls back to SysConfig and then to the default. A digit string too large for int, such
        // as 99999999999, makes parseInt throw, which is wrapped as IllegalArgumentException.
        try {
            Optional<String> retryMaxTimeoutMt = multiTenantService.getValueByKey(ACCESS_DISTRIBUTED_CACHE_RETRY_MAX_WAIT);
            Optional<String> retryBaseIntervalMt = multiTenantService.getValueByKey(ACCESS_DISTRIBUTED_CACHE_RETRY_BASE_INTERVAL);
            Optional<String> retryMultiplierMt = multiTenantService.getValueByKey(ACCESS_DISTRIBUTED_CACHE_RETRY_MULTIPLIER);
            int retryMaxTimeout;
            if (retryMaxTimeoutMt.isPresent() && StringUtils.isNumeric(retryMaxTimeoutMt.get())) {
                retryMaxTimeout = Integer.parseInt(retryMaxTimeoutMt.get());
            } else {
                retryMaxTimeout = sysConfig.getInt(ACCESS_DISTRIBUTED_CACHE_RETRY_MAX_WAIT, DEFAULT_ACCESS_DISTRIBUTED_CACHE_MAX_WAIT_TIME);
            }
            int retryBaseInterval;
            if (retryBaseIntervalMt.isPresent() && StringUtils.isNumeric(retryBaseIntervalMt.get())){
                retryBaseInterval = Integer.parseInt(retryBaseIntervalMt.get());
            } else {
                retryBaseInterval = sysConfig.getInt(ACCESS_DISTRIBUTED_CACHE_RETRY_BASE_INTERVAL, DEFAULT_ACCESS_DISTRIBUTED_CACHE_RETRY_BASE_INTERVAL_MSEC);
            }
            int retryMultiplier;
            if (retryMultiplierMt.isPresent() && StringUtils.isNumeric(retryMultiplierMt.get())) {
                retryMultiplier = Integer.parseInt(retryMultiplierMt.get());
            } else {
                retryMultiplier = sysConfig.getInt(ACCESS_DISTRIBUTED_CACHE_RETRY_MULTIPLIER, DEFAULT_ACCESS_DISTRIBUTED_CACHE_RETRY_MULTIPLIER);
            }
            return List.of(retryMaxTimeout, retryBaseInterval, retryMultiplier);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to extract cache data from system.yaml under " + ACCESS_DISTRIBUTED_CACHE_RETRY_PREFIX, e);
        }
    }

    @Override
    public TokenCacheConfigSpec getTokenCacheConfigSpec() {
        return tokenCacheConfigSpec;
    }

    @Override
    public EventConfigSpec getEventConfig() {
        return eventConfig;
    }

    @Override
    public WorkerConfig getWorkerConfig() {
        return workerConfig;
    }

    /**
     * An entry point to get indication if current tenant is a system tenant.
     * @return true if current tenant is a system tenant. Otherwise, false.
     */
    @Override
    public boolean isSystemTenant() {
        // With multi-tenancy disabled no tenant is a system tenant, and the registry is not
        // queried.
        if (!multiTenantService.isEnabled()) {
            return false;
        }

        // Only the tenant registry is consulted, with no SysConfig fallback, so a missing or empty
        // value, or any text other than true in some letter case, yields false. The info log fires
        // only for a positive result.
        Optional<String> tenantRegistryValue = multiTenantService.getValueByKey(SYSTEM_TENANT_KEY);
        if  (tenantRegistryValue.isPresent() && !Strings.isNullOrEmpty(tenantRegistryValue.get())) {
            boolean isSystemTenant = Boolean.parseBoolean(tenantRegistryValue.get());
            if (isSystemTenant) {
                log.info("Resolved {} from tenant registry", SYSTEM_TENANT_KEY);
            }
            return isSystemTenant;
        }
        return false;
    }

    @Override
    public String getNodeId() {
        // Uses the lookup that survives tenant registry errors, so the node id can still come from
        // SysConfig. If both sources lack the key, MissingKeyException is thrown rather than
        // returning null.
        String nodeId = getStringByKeyUnsafe("shared.node.id");
        if (nodeId == null) {
            throw new MissingKeyException("shared.node.id");
        }
        return nodeId;

    }

    public DbConnectionDetails getDbConnectionDetails() {
        // A non-empty tenant map supplies all three fields, and a key missing from that map leaves
        // its field null rather than falling back to dbProperties. Prepared statement query
        // caching is turned on only for tenant-supplied details.
        Map<String, String> dbConnectionDetailsFromEtcd = multiTenantService.getDbConnectionDetailsFromTenantContext();
        if (!dbConnectionDetailsFromEtcd.isEmpty()) {
            return DbConnectionDetails.builder()
                    .password(dbConnectionDetailsFromEtcd.get(ACCESS_DATABASE_PASSWORD))
                    .username(dbConnectionDetailsFromEtcd.get(ACCESS_DATABASE_USERNAME))
                    .url(dbConnectionDetailsFromEtcd.get(ACCESS_DATABASE_URL))
                    .cachePreparedStatementQueries(true)
                    .build();
        }
        return DbConnectionDetails.builder()
                .password(dbProperties.getPassword())
                .username(dbProperties.getUsername())
                .url(dbProperties.getConnectionUrl())
                .cachePreparedStatementQueries(false)
                .build();
    }

    @Override
    public Optional<String> getMasterKey() {
        // Tenant context first, then the SysConfig helper; an empty Optional when neither has a
        // key. The trace log names the tenant id, not the key itself.
        Optional<String> masterKeyFromTenantContext = multiTenantService.getMasterKeyFromTenantContext();
        if (masterKeyFromTenantContext.isPresent()) {
            log.trace("Resolved master key from tenant context for tenant: {}", multiTenantService.getTenantId());
            return masterKeyFromTenantContext;
        }
        Optional<String> masterKeyFromSysConfig = sysConfig.helper().getMasterKey();
        if (masterKeyFromSysConfig.isPresent()) {
            log.debug("Resolved master key from sysConfig");
            return masterKeyFromSysConfig;
        }
        return Optional.empty();
    }

    /**
     * A tenant-context join key is built with verification on and its source labelled etcd;
     * otherwise the result is whatever the SysConfig helper returns.
     */
    public Optional<JoinKeyData> getJoinKeyData() {
        Optional<String> joinKeyFromTenantContext = multiTenantService.getJoinKeyFromTenantContext();
        if (joinKeyFromTenantContext.isPresent()) {
            log.trace("Resolved join key from tenant context");
            return Optional.of(JoinKeyData.builder()
                    .key(joinKeyFromTenantContext.get())
                    .shouldVerify(true)
                    .source("etcd")
                    .build());
        }
        return sysConfig.helper().getJoinKeyData();
    }

    @Override
    public boolean isMetricsEnabled() {
        return sysConfig.getBoolean(ACCESS_METRICS_ENABLED, false);
    }

    @SneakyThrows
    public Optional<JoinKeyData> getAdditionalJoinKeyData() {
        Optional<String> additionalJoinKeys = getJoinKeysFromTenantContext();
        if (additionalJoinKeys.isEmpty()) {
            log.debug("Resolving additional join keys from sys config");
            additionalJoinKeys = sysConfig.get(ADDITIONAL_JOIN_KEYS);
        }
        return additionalJoinKeys.map(s -> JoinKeyData.builder().key(s).build());
    }

    /**
     * Returns empty when multi-tenancy is off or the additional property is null or empty, which
     * sends getAdditionalJoinKeyData on to SysConfig.
     */
    private Optional<String> getJoinKeysFromTenantContext() throws TenantRegistryException {
        Optional<String> joinKeysFromTenantContextOp = Optional.empty();
        if (multiTenantService.isEnabled()) {
            var props = multiTenantService.getTenantContext().getAdditionalProperties();
            if (null != props.get(ADDITIONAL_JOIN_KEYS) && !props.get(ADDITIONAL_JOIN_KEYS).isEmpty()) {
                joinKeysFromTenantContextOp = Optional.of(props.get(ADDITIONAL_JOIN_KEYS));
            }
        }
        return joinKeysFromTenantContextOp;
    }

    /**
     * Splits on commas into name:value pairs, so "a:X,b:Y" gives {a=X, b=Y}. No trimming is done,
     * so spaces around names or values are kept.
     */
    private Map<String, String> extractCertificatesFromYaml(final String certificates) {
       return Arrays.stream(certificates.split(","))
              .map(this::getValidateCertificatesFormat)
              .collect(Collectors.toMap(keyValue -> keyValue[0], keyValue -> keyValue[1]));
    }

    /**
     * Requires exactly two parts around a single colon, so "a:X:Z" fails the length check.
     * String.split drops trailing empty strings, so "a:" yields one part and also fails there.
     * ":X" yields an empty name and fails the emptiness check.
     */
    private String[] getValidateCertificatesFormat(String certificateAfterCommaSplit) {
        String[] keyValue = certificateAfterCommaSplit.split(":");
        if (keyValue.length != 2) {
            throw new IllegalArgumentException("Invalid certificate format: " + certificateAfterCommaSplit);
        }
        String key = keyValue[0];
        String value = keyValue[1];

        if (key.isEmpty() || value.isEmpty()) {
            throw new IllegalArgumentException("Empty key or value in certificate: " + certificateAfterCommaSplit);
        }
        return keyValue;
    }

    /**
     * SysConfig only, with no tenant registry lookup; null when unset.
     */
    @Override
    public String getNodeIp() {
        return getStringFromSystemYaml("shared.node.ip");
    }

    @Override
    public SyncConfig getSyncConfig() {
        return syncConfig;
    }

    @Override
    public boolean useNewEntitlementFlow() {
        return getBooleanByKey(KEY_NEW_ENTITLEMENT_FLOW, false);
    }

    /**
     * A missing key and any exception from the lookup or from SubscriptionType.fromKey both yield
     * NONE. Only the exception case logs a warning, and a bad value is never thrown to the caller.
     */
    @Override
    public SubscriptionType getSubscriptionType() {
        return Try.of(() -> Optional.ofNullable(getStringByKey(KEY_SUBSCRIPTION_TYPE))
                        .map(SubscriptionType::fromKey)
                        .orElse(SubscriptionType.NONE))
                .onFailure(e -> log.warn("Failed to parse subscription type; setting to default NONE; message: {}", e.getMessage()))
                .getOrElse(SubscriptionType.NONE);
    }

    @Override
    public boolean isSubscriptionTrial() {
        return getBooleanByKey(KEY_SUBSCRIPTION_IS_TRIAL, false);
    }

    @Override
    public boolean isSubscriptionEdge() {
        return getBooleanByKey(KEY_SUBSCRIPTION_IS_EDGE, false);
    }

    @Override
    public Map<String, String> getSaasRegistryClientInfo() {
        // Username, password and endpoints must all be non-blank, or the result is an empty map.
        try {
            Optional<String> username = sysConfig.get(ACCESS_SAAS_REGISTRY_CLIENT_USERNAME);
            Optional<String> password = sysConfig.get(ACCESS_SAAS_REGISTRY_CLIENT_PASSWORD);
            Optional<String> endpoints = sysConfig.get(ACCESS_SAAS_REGISTRY_CLIENT_ENDPOINTS);

            if (username.filter(StringUtils::isNotBlank).isEmpty() || password.filter(StringUtils::isNotBlank).isEmpty() || endpoints.filter(StringUtils::isNotBlank).isEmpty()) {
                return Collections.emptyMap();
            }

            // Copied into a HashMap because Map.of is immutable and the optional namespace may
            // still need to be put.
            Map<String, String> saasRegistryClientInfoMap = new HashMap<>(Map.of(
                    ACCESS_SAAS_REGISTRY_CLIENT_USERNAME, username.get(),
                    ACCESS_SAAS_REGISTRY_CLIENT_PASSWORD, password.get(),
                    ACCESS_SAAS_REGISTRY_CLIENT_ENDPOINTS, endpoints.get()
            ));
            // Namespace is added whenever present, without the blank check applied to the three
            // required fields.
            sysConfig.get(ACCESS_SAAS_REGISTRY_CLIENT_NAMESPACE).ifPresent(namespace ->
                saasRegistryClientInfoMap.put(ACCESS_SAAS_REGISTRY_CLIENT_NAMESPACE, namespace)
            );
            return saasRegistryClientInfoMap;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to extract saas registry client data from system.yaml under " + ACCESS_SAAS_REGISTRY_CLIENT_PREFIX_KEY, e);
        }
    }

    public boolean isSnowflakeEnabled() {
        return getBooleanByKey(ACCESS_DATABASE_SNOWFLAKE_ID, false);
    }

    /**
     * SysConfig only; empty when the schema name is unset.
     */
    public Optional<String> accessDatabaseSchemaName() {
        return sysConfig.get("access.database.schemaName");
    }

    public int getDbBatchSize() {
        int batchSize = 100;
        // Tenant registry first, then SysConfig; null from both keeps 100. Text that parseInt
        // rejects, such as 1e3 or an empty string, logs a warning and keeps 100. Any parsable
        // value, including 0 or a negative number, is returned unchanged.
        String batchSizeString = getStringByKey(ACCESS_DATABASE_BATCH_SIZE);
        if (batchSizeString == null) {
            return batchSize;
        }
        try {
            batchSize = Integer.parseInt(batchSizeString);
        } catch (NumberFormatException e) {
            log.warn("Invalid database batch size value: {}. Using default value: {}",
                    batchSizeString, batchSize);
        }
        return batchSize;
    }

    /**
     * Defaults to true, unlike the other tenant-aware flags here, so audit logging stays on unless
     * a registry or SysConfig value turns it off.
     */
    public boolean isAuditLoggingEnabled() {
        return getBooleanByKey(ACCESS_AUDIT_LOGGING_ENABLED, true);
    }

    /**
     * Read from SysConfig only; disabled by default.
     */
    @Override
    public boolean isPlatformFederationEnabled() {
        return sysConfig.getBoolean(SERVICE_PREFIX + "federation.enabled", false);
    }
}

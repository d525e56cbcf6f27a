/*
 * Exposes installation settings that sit outside the access configuration. These are scalar values
 * such as ports, URLs and flags, Optional values where a setting may be absent, and holder objects
 * from this package. The holder objects, such as JFConfigConfig, JobSchedulerConfig and
 * SyncConfig, group one area's system.yaml keys.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * Settings of this installation that are not part of the access configuration: system.yaml, and for a tenant the
 * tenant registry.
 */
public interface SystemConfiguration {
    boolean isRouterEnabled();

    int getTomcatConnectorMaxThreads();

    String getRouterUrl();

    int getRouterPort();

    int getRouterExternalPort();

    int getHttpServerPort();

    int getGrpcServerPort();

    boolean getSkipDefaultAdminCreation();

    boolean isJFConnectEnabled();

    /**
     * The holders returned by this getter and the ones after it read their values from SysConfig
     * when they are built. JFConfigConfig alone rereads its enabled flag on each call.
     */
    JFConfigConfig getJFConfigConfig();

    JobSchedulerConfig getJobSchedulerConfig();

    ThreadDumpConfig getThreadDumpConfig();

    String getSaasCustomerName();

    /**
     * Optional, as is the master key, because the setting may be missing. Callers must handle the
     * empty case.
     */
    Optional<String> getSaasTechnicalServerName();

    boolean getIsSaas();

    String getAccessPatchYamlData();

    List<String> getMultiTenantServiceTypes();

    boolean getUseExternalTopology();

    Map<String, String> getTrustedCertificate();

    String getRootCert();

    Map<String, String> getCertificates();

    Map<String, String> getDistributedCacheInfo();

    List<Integer> getDistributedCacheRetryParameters();

    /**
     * These limits are the token cache sizes and expiries that are read from system.yaml.
     */
    TokenCacheConfigSpec getTokenCacheConfigSpec();

    EventConfigSpec getEventConfig();

    WorkerConfig getWorkerConfig();

    boolean isSystemTenant();

    String getNodeId();

    Optional<String> getMasterKey();

    boolean isMetricsEnabled();

    String getNodeIp();

    SyncConfig getSyncConfig();

    CasConfig getCasConfig();

    CasOutboxConfig getCasOutboxConfig();

    String getBrokerUrl();

    boolean isJfmeltEnabled();

    boolean useNewEntitlementFlow();

    /**
     * Answers subscription questions for this installation, next to the trial and edge checks that
     * follow.
     */
    SubscriptionType getSubscriptionType();

    boolean isSubscriptionTrial();

    boolean isSubscriptionEdge();

    Map<String, String> getSaasRegistryClientInfo();

    boolean isPlatformFederationEnabled();
}

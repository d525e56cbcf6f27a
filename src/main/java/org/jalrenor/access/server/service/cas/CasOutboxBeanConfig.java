package org.jalrenor.access.server.service.cas;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.access.common.RestConstants;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.configuration.CasOutboxConfig;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.client.JfbusClientObjectMappers;
import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobScheduler;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobSchedulerConfig;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.storage.DbProperties;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClient;

/**
 * Spring configuration for the CAS outbox plumbing: the outbox app bridge, a dedicated
 * HttpClient + EventsApi, the core {@link OutboxOperator}, the single-tenant-only
 * {@link OutboxJobScheduler}, the CAS-scoped {@link JfbusBrokerRestClient}, and the
 * {@link EventingFacade} used by {@link CasPublisher} to produce via the outbox.
 */
@Slf4j
@Configuration
@Conditional(CasOutboxCondition.class)
public class CasOutboxBeanConfig {

    /**
     * Outbox app bridge for the CAS outbox table, typed by the configured database.
     */
    @Bean
    AccessOutboxAppBridge accessOutboxAppBridge(AccessJdbcHelper accessJdbcHelper, DbProperties dbProperties) {
        // The configured database type decides which AccessOutboxAppBridge dialect is used.
        log.info("Creating AccessOutboxAppBridge for CAS outbox table (dbType={})", dbProperties.getDbType());
        return new AccessOutboxAppBridge(accessJdbcHelper,
                AccessOutboxAppBridge.databaseTypeFrom(dbProperties.getDbType()));
    }

    /**
     * Dedicated HttpClient for CAS, closed together with the context.
     */
    @Bean(destroyMethod = "close")
    CloseableHttpClient casHttpClient(
            CasTokenProvider tokenProvider,
            @Qualifier("casTenantProvider") TenantContextProvider casTenantProvider,
            SystemConfiguration systemConfiguration) {
        // Built by the same CasBeanConfig helper, with the CAS token and tenant providers.
        // destroyMethod closes it together with the context.
        return CasBeanConfig.buildCasHttpClient(tokenProvider, casTenantProvider, systemConfiguration);
    }

    /**
     * Authenticated EventsApi for the CAS outbox flush against the broker URL.
     * The {@link TenantAwareEventsApi.TenantHeaderInterceptor} adds the tenant header per request.
     */
    @Bean
    EventsApi casOutboxEventsApi(SystemConfiguration systemConfiguration,
                                  CloseableHttpClient casHttpClient) {
        // The broker URL is the RestClient base, and the ApiClient base path is set to "/".
        String brokerUrl = systemConfiguration.getBrokerUrl();
        // The same DateFormat goes to both the mapper and the ApiClient, so both read and write
        // dates the same way.
        DateFormat dateFormat = ApiClient.createDefaultDateFormat();
        ObjectMapper objectMapper = JfbusClientObjectMappers.createApiMapper(dateFormat);
        RestClient restClient = RestClient.builder()
                .baseUrl(brokerUrl)
                .requestFactory(new HttpComponentsClientHttpRequestFactory(casHttpClient))
                .requestInterceptor(new TenantAwareEventsApi.TenantHeaderInterceptor())
                .messageConverters(converters ->
                        converters.addFirst(new MappingJackson2HttpMessageConverter(objectMapper)))
                .build();
        ApiClient apiClient = new ApiClient(restClient, objectMapper, dateFormat);
        apiClient.setBasePath("/");
        log.info("Created authenticated TenantAwareEventsApi for CAS outbox flush (broker URL: {})", brokerUrl);
        return new TenantAwareEventsApi(apiClient);
    }

    /**
     * Database bridge for the CAS outbox, taken from the outbox app bridge.
     */
    @Bean
    OutboxDatabaseBridge casOutboxDatabaseBridge(OutboxAppBridge accessOutboxAppBridge) {
        log.info("Creating OutboxDatabaseBridge from OutboxAppBridge for CAS");
        // This returns the app bridge's own database bridge rather than creating a new one.
        return accessOutboxAppBridge.getDatabaseBridge();
    }

    /**
     * Operator core config built from the CAS outbox settings, using the CAS outbox table name.
     */
    @Bean
    OutboxOperatorConfig casOutboxOperatorConfig(SystemConfiguration systemConfiguration) {
        CasOutboxConfig config = systemConfiguration.getCasOutboxConfig();
        // The table name is derived by the library from the "access_cas" prefix.
        String tableName = OutboxSqlConstants.buildTableName("access_cas");
        log.info("Creating OutboxOperatorConfig for CAS: tableName={}, batchSize={}",
                tableName, config.getBatchSize());
        return OutboxOperatorConfig.builder()
                .batchSize(config.getBatchSize())
                .maxRetries(config.getMaxRetries())
                .retryBackoff(config.getRetryBackoff())
                .maxRetryBackoff(config.getMaxRetryBackoff())
                .tableName(tableName)
                .partitionSizeHours(config.getPartitionSizeHours())
                .partitionRetentionHours(config.getPartitionRetentionHours())
                .build();
    }

    /**
     * CAS-scoped producer registry under the {@code access} namespace.
     */
    @Bean
    ProducerRegistry casProducerRegistry(EventsApi casOutboxEventsApi) {
        log.info("Creating CAS ProducerRegistry with authenticated EventsApi");
        // The "access" namespace matches the topic namespace in casTopicId and the scheduler
        // namespace.
        return new DefaultProducerRegistry(casOutboxEventsApi, "access");
    }

    /**
     * Fallback {@link OutboxAppBridgeProvider}, registered only when no other provider bean
     * exists. Delegates to {@link AccessOutboxAppBridgeProvider}.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxAppBridgeProvider.class)
    OutboxAppBridgeProvider casOutboxAppBridgeProvider(AccessOutboxAppBridgeProvider accessOutboxAppBridgeProvider) {
        // This bean is registered only when no other OutboxAppBridgeProvider exists. In that case
        // the Access provider is exposed as-is.
        return accessOutboxAppBridgeProvider;
    }

    /**
     * Core write+schema operator. Used by {@link CasPublisher} to persist events into the
     * outbox and by the CAS {@link OutboxJobScheduler} for flushing.
     *
     * <p>In single-tenant mode the schema is initialized here at startup; otherwise it is
     * initialized on demand via {@link CasOutboxSchemaInitializer} on the first publish per tenant.
     */
    @Bean
    OutboxOperator casOutboxOperator(
            EventsApi casOutboxEventsApi,
            OutboxOperatorConfig casOutboxOperatorConfig,
            ProducerRegistry casProducerRegistry,
            OutboxAppBridgeProvider casOutboxAppBridgeProvider,
            MultiTenantService multiTenantService) {
        log.info("Creating OutboxOperator for CAS (MT={})", multiTenantService.isEnabled());
        OutboxOperator operator = new OutboxOperator(
                casOutboxEventsApi, casOutboxOperatorConfig,
                casProducerRegistry, casOutboxAppBridgeProvider);

        // In MT mode no tenant is known at startup, so schema init is deferred to
        // CasOutboxSchemaInitializer on each tenant's first publish. Passing null means no tenant.
        if (!multiTenantService.isEnabled()) {
            // Single-tenant: initialize the schema at startup.
            operator.initializeSchema(null);
        }
        return operator;
    }

    /**
     * {@link JfbusBrokerRestClient} targeting the JFBUS broker via the local router
     * ({@code http://localhost:{routerPort}/jfbus}), with the CAS outbox operator attached.
     * Used by the {@link JfbusEventingFacade} and by the single-tenant {@link OutboxJobScheduler}.
     */
    @Bean
    JfbusBrokerRestClient casJfbusBrokerRestClient(SystemConfiguration systemConfiguration,
                                                    CloseableHttpClient casHttpClient,
                                                    OutboxOperator casOutboxOperator) {
        // This client reaches the broker over plain http through the local router at /jfbus. The
        // EventsApi uses the configured broker URL instead.
        String routerPort = String.valueOf(systemConfiguration.getRouterPort());
        RestClient restClient = RestClient.builder()
                .baseUrl("http://localhost:" + routerPort + "/jfbus")
                .requestFactory(new HttpComponentsClientHttpRequestFactory(casHttpClient))
                .defaultHeader("X-JFEVT-CLIENT",
                        RestConstants.JFROG_ACCESS_USER_AGENT)
                .build();
        JfbusBrokerRestClient brokerClient = new JfbusBrokerRestClient(restClient);
        // Attaching the operator lets this broker client write through the CAS outbox.
        brokerClient.setOutbox(casOutboxOperator);
        return brokerClient;
    }

    /**
     * {@link EventingFacade} for CAS, backed by the CAS broker client and tenant provider.
     */
    @Bean
    EventingFacade casEventingFacade(JfbusBrokerRestClient casJfbusBrokerRestClient,
                                      @Qualifier("casTenantProvider") TenantContextProvider casTenantProvider) {
        return JfbusEventingFacade.builder()
                .brokerClient(casJfbusBrokerRestClient)
                .tenantContextProvider(casTenantProvider)
                .callerUserAgent("access")
                .build();
    }

    /**
     * Single-tenant scheduler config. {@code processingIntervalMs} is translated from
     * the CAS config's {@code schedulerIntervalSeconds}.
     */
    @Bean
    @Conditional(CasOutboxSingleTenantCondition.class)
    OutboxJobSchedulerConfig casOutboxJobSchedulerConfig(SystemConfiguration systemConfiguration) {
        CasOutboxConfig config = systemConfiguration.getCasOutboxConfig();
        return OutboxJobSchedulerConfig.builder()
                .namespace("access")
                .partitions(config.getSchedulerPartitions())
                .processingIntervalMs(config.getSchedulerIntervalSeconds() * 1000L)
                .pollTimeoutMs(1000L)
                .ackTimeoutMs(300_000L)
                .batchSize(config.getBatchSize())
                .build();
    }

    /**
     * CAS-scoped {@link OutboxJobScheduler} for single-tenant flushing, using CAS's own
     * {@link OutboxOperator} and the {@code casJfbusBrokerRestClient} bean.
     */
    @Bean
    @Conditional(CasOutboxSingleTenantCondition.class)
    @DependsOn("casJfbusBrokerRestClient")
    OutboxJobScheduler casOutboxJobScheduler(
            OutboxJobSchedulerConfig casOutboxJobSchedulerConfig,
            JfbusBrokerRestClient casJfbusBrokerRestClient,
            OutboxAppBridgeProvider casOutboxAppBridgeProvider,
            OutboxOperator casOutboxOperator) {
        log.info("Creating OutboxJobScheduler for CAS outbox flush");
        return new OutboxJobScheduler(
                casOutboxJobSchedulerConfig,
                casJfbusBrokerRestClient,
                casOutboxAppBridgeProvider,
                casOutboxOperator);
    }

    /**
     * CAS publisher. Depends on the {@link EventingFacade} plus {@link CasOutboxSchemaInitializer}
     * (per-tenant schema init).
     */
    @Bean
    CasPublisher casPublisher(
            @Qualifier("casEventingFacade") EventingFacade casEventingFacade,
            @Qualifier("casTenantProvider") TenantContextProvider casTenantProvider,
            CasOutboxSchemaInitializer schemaInitializer,
            FeatureAdoptionMetricsService featureAdoptionMetricsService) {
        // CasPublisher has no @Component, so this method is the only place it is created as a
        // bean.
        return new CasPublisher(casEventingFacade, casTenantProvider, schemaInitializer,
                featureAdoptionMetricsService);
    }

}

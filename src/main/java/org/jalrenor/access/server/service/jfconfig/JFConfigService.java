/*
 * Routes configuration reads, writes and deletes either to a JFConfig client or to
 * PlatformConfigService, choosing per call by the JFConfig enabled flag in the system
 * configuration. The JFConfig side is reached through clients, which yields the MTJFConfigWrapper
 * built by createClient; the tenant listeners registered in the constructor clear its entries.
 * Atomic updates on the JFConfig side read the current value, apply a converter, raise the
 * revision by one and write it back, and the whole read-modify-write is retried up to three times
 * through ExecutionUtils. init builds the client up front when multi-tenancy is off and then
 * publishes JFConfigReadyEvent.
 */
package org.jalrenor.access.server.service.jfconfig;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.jfconfig.client.JFConfigClient;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenProvider;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigMapper;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class JFConfigService {

    private final PlatformConfigService platformConfigService;
    private final InternalConfigurationServicePool pool;
    private final PlatformConfigMapper mapper;
    /**
     * Registration name under which both tenant listeners in the constructor are subscribed.
     */
    public static final String TENANT_REGISTRY_EVENT = "JFCONFIG";
    /**
     * Property filter passed to listenToTenantPropertyChanged in the constructor.
     */
    public static final Set<String> JF_CONFIG_PREFIX = Set.of("access.jfconfig");
    /**
     * createClient is the factory behind get(), and MTJFConfigWrapper::close is given as the
     * disposer; the close(tenantId) listener and shutdown drop entries through clear and
     * invalidateAll.
     */
    private final TenantAwareLazyObject<MTJFConfigWrapper> clients;
    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;
    private final TenantTaskWrapper taskWrapper;
    private final InternalTokenService tokenService;
    private final SystemService systemService;

    public JFConfigService(@Lazy PlatformConfigService platformConfigService,
                           ApplicationEventPublisher publisher,
                           PlatformConfigMapper mapper,
                           @Lazy SystemService systemService,
                           InternalConfigurationServicePool pool,
                           @Lazy InternalTokenService tokenService,
                           MultiTenantService multiTenantService,
                           TenantContextService tenantContextService) {
        this.platformConfigService = platformConfigService;
        this.mapper = mapper;
        this.pool = pool;
        this.multiTenantService = multiTenantService;
        this.systemService = systemService;
        this.tokenService = tokenService;
        // One TenantTaskWrapper is shared by the retry helper here and by every wrapper that
        // createClient builds.
        this.taskWrapper = new TenantTaskWrapper(tenantContextService);
        this.clients = new TenantAwareLazyObject<>(this::createClient, MTJFConfigWrapper::close, multiTenantService);
        this.publisher = publisher;

        // Drop the tenant's client when its JFConfig properties change or the tenant is removed.
        this.multiTenantService.listenToTenantPropertyChanged(TENANT_REGISTRY_EVENT, this::close, JF_CONFIG_PREFIX);
        this.multiTenantService.listenToTenantRemoved(TENANT_REGISTRY_EVENT, this::close);

    }

    /**
     * With multi-tenancy disabled, clients.get() creates the single wrapper now, and if JFConfig
     * is enabled that blocks in the wrapper's constructor until JFConfig answers; with
     * multi-tenancy on, no wrapper is created here. JFConfigReadyEvent is published in both cases.
     */
    public void init() {
        if (!multiTenantService.isEnabled()) {
            clients.get();
        }
        publisher.publishEvent(new JFConfigReadyEvent(this));
    }

    private MTJFConfigWrapper createClient() {

        // The tenant id is read from the current context at creation time and fixed in the token
        // provider, so tokens are minted for the tenant the wrapper was built under.
        TokenProvider tokenProvider = new JFConfigTokenProvider(tokenService, systemService, multiTenantService, multiTenantService.getTenantId());
        return new MTJFConfigWrapper(tokenProvider, publisher, multiTenantService, pool,  taskWrapper);
    }

    /**
     * Unlike the other accessors, this ignores isJFConfigEnabled and always goes through clients.
     */
    public JFConfigClient getConfigClient() {
        return clients.get().getJfConfigClient();
    }

    public Optional<ConfigModel> getConfigOptional(String key) {
        if (isJFConfigEnabled()) {
            // A stored entry whose config is blank is reported as absent, the same as a missing
            // key.
            return clients.get().getJfConfigClient().getConfigClient().getConfig(key).filter(config -> Strings.isNotBlank(config.getConfig()));
        }
        return platformConfigService.getConfiguration(key).map(mapper::entityToModel);
    }


    public List<ConfigModel> getConfigByPattern(String keyPattern) {
        // Each * becomes %, e.g. access.*.url turns into access.%.url, before either backend sees
        // the pattern; a null pattern throws NullPointerException here.
        keyPattern = keyPattern.replaceAll("\\*", "%");
        if (isJFConfigEnabled()) {
            return clients.get().getJfConfigClient().getConfigClient().getConfigByPatternStream(keyPattern);
        }
        return platformConfigService.getConfigurationByKeysMatching(keyPattern).stream().map(mapper::entityToModel).toList();
    }

    public void setConfig(ConfigModel model) {
        if (isJFConfigEnabled()) {
            clients.get().getJfConfigClient().getConfigClient().setConfig(model);
            return;
        }
        platformConfigService.updateConfiguration(mapper.modelToEntity(model));
    }


    @SneakyThrows
    public void setConfigAtomic(String key, UnaryOperator<String> converter) {

        if (isJFConfigEnabled()) {
            executeWithRetries(() -> configAtomicRetry(key, converter, x -> true)).get();
            return;
        }
        platformConfigService.atomicUpdateConfigurationAnonymous(key, converter, x -> true);
    }

    /**
     * keepUpdate sees the current value before conversion; on the JFConfig path, returning false
     * skips the write for that key.
     */
    @SneakyThrows
    public void setConfigAtomicWithPredicate(String key, UnaryOperator<String> converter, Predicate<String> keepUpdate) {
        if (isJFConfigEnabled()) {
            executeWithRetries(() -> configAtomicRetry(key, converter, keepUpdate)).get();
            return;
        }
        platformConfigService.atomicUpdateConfigurationAnonymous(key, converter, keepUpdate);
    }

    /**
     * On the JFConfig path all keys are written in one setConfigs call; the platform path receives
     * only the converters and no predicate.
     */
    @SneakyThrows
    public void setConfigsAtomic(Map<String, UnaryOperator<String>> converters) {
        if (isJFConfigEnabled()) {
            executeWithRetries(() -> configsAtomicRetry(converters, x -> true)).get();
            return;
        }
        platformConfigService.atomicTransactionUpdateConfigurations(converters);
    }


    public void deleteConfig(String key) {
        if (isJFConfigEnabled()) {
            clients.get().getJfConfigClient().getConfigClient().deleteConfig(key);
            return;
        }
        platformConfigService.deleteConfiguration(key);
    }

    public void deleteConfigs(Collection<String> keys) {
        if (isJFConfigEnabled()) {
            clients.get().getJfConfigClient().getConfigClient().deleteConfigs(keys);
            return;
        }
        platformConfigService.deleteConfigurations(keys);
    }


    /**
     * Any Exception from configsAtomic is rethrown as a RetryException carrying it, so failures
     * reach ExecutionUtils.retry in that form; the Void return lets the method serve as a
     * Retryable lambda.
     */
    private Void configsAtomicRetry(Map<String, UnaryOperator<String>> converters, Predicate<String> keepUpdate) {
        return Try.run(() -> configsAtomic(converters, keepUpdate))
                .mapFailure(
                        API.Case(API.$(Predicates.instanceOf(Exception.class)), this::convertToRetryException)
                ).get();
    }

    private void configsAtomic(Map<String, UnaryOperator<String>> converters, Predicate<String> keepUpdate) {
        List<ConfigModel> configModels = new ArrayList<>();
        for (Map.Entry<String, UnaryOperator<String>> entry : converters.entrySet()) {
            // A missing or blank key starts from a model with only the key and revision 1, so its
            // first write carries revision 2.
            ConfigModel configModel = getConfigOptional(entry.getKey()).orElse(ConfigModel.newBuilder().setConfigKey(entry.getKey()).setRevision(1L).build());

            // Skipped keys are left out of configModels; if every key is skipped, setConfigs still
            // runs with an empty list.
            if (!keepUpdate.test(configModel.getConfig())) {
                log.debug("Decided not to update {} config by predicate", entry.getKey());
                continue;
            }

            // The new model keeps the key and secret flag and raises the revision by one, e.g. a
            // stored revision 5 is written as 6; no other field of the read model is copied.
            ConfigModel newModel = ConfigModel
                    .newBuilder()
                    .setConfig(entry.getValue().apply(configModel.getConfig()))
                    .setConfigKey(configModel.getConfigKey())
                    .setRevision(configModel.getRevision() + 1L)
                    .setIsSecret(configModel.getIsSecret())
                    .build();
            configModels.add(newModel);
        }
        clients.get().getJfConfigClient().getConfigClient().setConfigs(configModels);
    }

    private Void configAtomicRetry(String key, UnaryOperator<String> converter, Predicate<String> keepUpdate) {
        return Try.run(() -> configAtomic(key, converter, keepUpdate))
                .mapFailure(
                        API.Case(API.$(Predicates.instanceOf(Exception.class)), this::convertToRetryException)
                ).get();
    }

    /**
     * Same read, test, convert and revision steps as configsAtomic, for one key, but the write
     * goes through setConfig, which checks isJFConfigEnabled again.
     */
    private void configAtomic(String key, UnaryOperator<String> converter, Predicate<String> keepUpdate) {

        ConfigModel configModel = getConfigOptional(key).orElse(ConfigModel.newBuilder().setConfigKey(key).setRevision(1L).build());

        if (!keepUpdate.test(configModel.getConfig())) {
            log.debug("Decided not to update {} config by predicate", key);
            return;
        }

        ConfigModel newModel = ConfigModel
                .newBuilder()
                .setConfig(converter.apply(configModel.getConfig()))
                .setConfigKey(configModel.getConfigKey())
                .setRevision(configModel.getRevision() + 1L)
                .setIsSecret(configModel.getIsSecret())
                .build();
        setConfig(newModel);
    }

    /**
     * Maps each entity to a ConfigModel and streams the full list to the backup client in one
     * call, without checking isJFConfigEnabled.
     */
    public void importConfig(List<PlatformConfigEntity> platformConfigEntityList) {

        log.info("Importing platform configs started");
        clients.get().getJfConfigClient().getBackupClient()
                .importDataStream(platformConfigEntityList.stream().map(mapper::entityToModel).toList());
        log.info("Importing platform configs completed");

    }

    public boolean isMigrationDone() {
        // Short-circuits to false when JFConfig is disabled, so clients is not touched in that
        // case.
        return isJFConfigEnabled() && clients.get().getJfConfigClient().getBackupClient().isMigrationDone();
    }


    /**
     * Reads everything from the backup client and maps each model back to an entity.
     */
    public List<PlatformConfigEntity> exportConfigs() {
        return clients.get().getJfConfigClient().getBackupClient().exportDataStream()
                .stream().map(mapper::modelToEntity).toList();
    }

    /**
     * Read from the system configuration on every call, so each routing decision above follows the
     * current flag.
     */
    public boolean isJFConfigEnabled() {
        return pool.getInternalConfigurationService().getSystemConfiguration().getJFConfigConfig().isEnabled();
    }

    private CompletableFuture<?> executeWithRetries(Retryable<?> retryableFunc) {
        // Three retries with logging at INFO; taskWrapper::addTenantContext is handed to retry to
        // wrap the work it schedules.
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder().numberOfRetries(3).logLevel(Level.INFO).build();
        return ExecutionUtils.retry(retryableFunc,
                retryOptions, taskWrapper::addTenantContext);
    }

    private RetryException convertToRetryException(Exception e) {
        // The message is the cause's message, or empty when there is no cause or the cause has no
        // message; e.g. an exception wrapping an IOException with message timeout yields timeout.
        String error = Optional.ofNullable(e.getCause())
                .map(Throwable::getMessage)
                .orElse("");
        return new RetryException(error, e);
    }

    /**
     * Called by both tenant listeners; clearTenantContext runs in finally, so the listener thread
     * is left without tenant context even when clear throws.
     */
    private void close(String tenantId) {
        try {
            clients.clear(tenantId);
        } finally {
            multiTenantService.clearTenantContext();
        }
    }

    @PreDestroy
    public void shutdown() {
        // Drops every tenant's entry when the bean is destroyed.
        if (clients != null) {
            clients.invalidateAll();
        }
    }

}

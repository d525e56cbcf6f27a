/*
 * Stores, reads and deletes platform configuration entries through PlatformConfigStorage,
 * encrypting secret values before they are saved and decrypting them on read, then announces each
 * change as a PlatformConfigUpdate event and, in most cases, a SyncChange event through the Spring
 * event publisher. Plain writes save and then publish. Atomic updates read the current value,
 * apply a caller-supplied converter, bump the revision and save it inside ExecutionUtils.retry,
 * and only publish once the retry future succeeds. The transactional variant converts several keys
 * and saves them together, so one failing key stops the whole batch.
 */
package org.jalrenor.access.server.service.platformconfig;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.Predicates;
import io.vavr.collection.Seq;
import io.vavr.control.Try;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.db.PlatformConfigStorage;
import org.jalrenor.access.server.service.db.PlatformConfigStorageImpl;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Slf4j
@Service
public class PlatformConfigService {
    private final ApplicationEventPublisher eventPublisher;
    private final PlatformConfigMapper mapper;
    private final PlatformConfigStorage configStorage;
    private final EncryptionWrapperService encryptionWrapperService;
    private final TenantTaskWrapper tenantTaskWrapper;
    private final MultiTenantService multiTenantService;

    public PlatformConfigService(ApplicationEventPublisher eventPublisher,
                                 PlatformConfigMapper mapper,
                                 PlatformConfigStorage configStorage,
                                 EncryptionWrapperService encryptionWrapperService,
                                 TenantContextService tenantContextService,
                                 MultiTenantService multiTenantService) {
        this.eventPublisher = eventPublisher;
        this.mapper = mapper;
        this.configStorage = configStorage;
        this.encryptionWrapperService = encryptionWrapperService;
        // The wrapper is built here from the injected context service rather than injected itself,
        // and its addTenantContext is handed to every ExecutionUtils.retry call in this class.
        this.tenantTaskWrapper = new TenantTaskWrapper(tenantContextService);
        this.multiTenantService = multiTenantService;
    }

    /**
     * Publishes only the config update event and no sync change. When the key is absent, it falls
     * back to a bare UPDATE event carrying just the key, the same shape deleteConfigurations
     * emits.
     */
    public void notifyConfigurationUpdate(String configKey) {
        PlatformConfigUpdate platformConfigUpdate = getConfigurationAnonymous(configKey).map(
                        mapper::entityToUpdate)
                .orElseGet(() -> PlatformConfigUpdate.builder()
                        .configKey(configKey)
                        .type(PlatformConfigUpdateType.UPDATE)
                        .build());
        publishConfigUpdate(platformConfigUpdate);
    }

    /**
     * @return platform configuration
     */
    public Optional<PlatformConfigEntity> getConfiguration(String key) {
        return getConfigurationAnonymous(key);
    }

    public Optional<PlatformConfigEntity> getConfigurationAnonymous(String key) {
        return decryptSecretIfNeeded(configStorage.getConfig(key));
    }

    /**
     * Non-secret or missing entries are returned unchanged. Secret ones are rebuilt with decrypted
     * config, so callers of the read methods see plain text while storage keeps the encrypted
     * form.
     */
    private Optional<PlatformConfigEntity> decryptSecretIfNeeded(Optional<PlatformConfigEntity> config) {
        if (config.isEmpty()) {
            return config;
        }
        PlatformConfigEntity platformConfigEntity = config.get();
        if (!platformConfigEntity.isSecret()) {
            return config;
        }
        return Optional.of(platformConfigEntity.toBuilder()
                .config(encryptionWrapperService.getMasterEncryptionWrapper()
                        .decryptIfNeeded(platformConfigEntity.getConfig())
                        .getDecryptedData())
                .build());
    }

    /**
     * Update platform configuration
     */
    public void updateConfiguration(PlatformConfigEntity configEntity) {
        // The encrypted copy replaces the argument, so both storage and the published event
        // receive the encrypted value. If saveConfig throws, no events go out.
        configEntity = encryptSecretIfNeeded(configEntity);
        configStorage.saveConfig(configEntity);
        publishUpdateEvents(configEntity);
    }

    public void updateConfigurations(List<PlatformConfigEntity> configEntities) {
        // Every entity is encrypted before the single saveConfigs call. Afterwards one config
        // update and one sync change are published per entity, in list order.
        List<PlatformConfigEntity> entities = configEntities.stream().map(this::encryptSecretIfNeeded).toList();
        configStorage.saveConfigs(entities);
        publishUpdateEvents(entities);
    }

    private  PlatformConfigEntity encryptSecretIfNeeded(PlatformConfigEntity configEntity) {
        if (!configEntity.isSecret()) {
            return configEntity;
        }
        return configEntity.toBuilder()
                .config(encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(configEntity.getConfig()))
                .build();
    }

    public void deleteConfiguration(String key) {
        // Set.of rejects a null key with NullPointerException before storage is touched.
        deleteConfigurations(Set.of(key));
    }

    public void deleteConfigurations(Collection<String> keys) {
        configStorage.deleteConfigs(keys);
        // Events are built from the key alone with type UPDATE, because the deleted entity no
        // longer exists to be mapped.
        keys.stream()
                .map(key ->
                        PlatformConfigUpdate.builder()
                                .type(PlatformConfigUpdateType.UPDATE)
                                .configKey(key)
                                .build()
                )
                .forEach(this::publishUpdateEvents);
    }

    private void publishUpdateEvents(List<PlatformConfigEntity> configEntities) {
        configEntities.forEach(this::publishUpdateEvents);
    }

    private void publishUpdateEvents(PlatformConfigEntity configEntity) {
        PlatformConfigUpdate platformConfigUpdate = mapper.entityToUpdate(configEntity);
        publishUpdateEvents(platformConfigUpdate);
    }

    private void publishUpdateEvents(PlatformConfigUpdate platformConfigUpdate) {
        publishConfigUpdate(platformConfigUpdate);
        publishSyncChange(platformConfigUpdate.getConfigKey());
    }

    private void publishSyncChange(String configKey) {
        // The config update event has already been published by the caller at this point, so only
        // the sync change is skipped.
        if (multiTenantService.isEnabled() && "mt.cell.cluster".equals(configKey)) {
            // in MT mode the cell cluster config is not synced
            log.debug("Skipping platform config sync change in MT for cell cluster");
            return;
        }
        SyncChange syncChange = new SyncChange(AccessSyncChangeType.platformConfiguration, ClockUtils.epochMillis(),
                configKey);
        log.debug("Publishing sync change for: {}", syncChange);
        eventPublisher.publishEvent(syncChange);
    }

    private void publishConfigUpdate(PlatformConfigUpdate platformConfigUpdate) {
        log.debug("Publishing config update event for: {}", platformConfigUpdate);
        eventPublisher.publishEvent(platformConfigUpdate);
    }

    public void atomicUpdateConfigurationAnonymous(String key, UnaryOperator<String> converter) {
        // The predicate always returns true, so the converter is applied on every attempt.
        atomicUpdateConfigurationAnonymous(key, converter, x -> true);
    }

    public void atomicUpdateConfigurationAnonymous(String key, UnaryOperator<String> converter, Predicate<String> keepUpdate) {
        // Defaults to 10 retries logged at DEBUG level.
        atomicUpdateConfigurationAnonymous(
                key,
                converter,
                keepUpdate,
                ExecutionUtils.RetryOptions.builder()
                        .logLevel(Level.DEBUG)
                        .numberOfRetries(10)
                        .build()
        );
    }

    public void atomicUpdateConfigurationAnonymous(String key,
                                                   UnaryOperator<String> converter,
                                                   Predicate<String> keepUpdate,
                                                   ExecutionUtils.RetryOptions retryOptions) {
        // Each attempt rereads the stored value, so a retry after a revision conflict converts the
        // latest value rather than a stale one.
        CompletableFuture<List<PlatformConfigEntity>> retry = ExecutionUtils.retry(
                () -> atomicRetry(key, converter, keepUpdate),
                retryOptions,
                tenantTaskWrapper::addTenantContext);

        executeConfigurationsRetry(retry);
    }

    /**
     * Returns an empty list when keepUpdate rejects the current value, so nothing is saved or
     * published. Storage and outdated-configuration failures are rewrapped as RetryException, the
     * checked type this method declares to the retry helper.
     */
    private List<PlatformConfigEntity> atomicRetry(String key, UnaryOperator<String> converter, Predicate<String> keepUpdate) throws RetryException {
        try {
            PlatformConfigEntity config = getConfigurationAnonymous(key)
                    .orElse(PlatformConfigEntity.builder().configKey(key).build());
            if (!keepUpdate.test(config.getConfig())) {
                log.debug("Decided not to update {} config by predicate", key);
                return List.of();
            }
            PlatformConfigEntity newConfig = createNewConfig(key, converter, config);
            configStorage.saveConfig(newConfig);
            return List.of(newConfig);
        } catch (AccessStorageException | OutdatedConfigurationException e) {
            throw new RetryException("Could not update configuration", e);
        }
    }

    /**
     * The converter receives the value already decrypted by getConfigurationAnonymous. The result
     * is then re-encrypted if the old entry was secret, and the revision is the read one plus one,
     * for example 4 becomes 5.
     */
    private PlatformConfigEntity createNewConfig(String key, UnaryOperator<String> converter, PlatformConfigEntity config) {
        return encryptSecretIfNeeded(PlatformConfigEntity.builder()
                .configKey(key)
                .revision(config.getRevision() + 1)
                .secret(config.isSecret())
                .config(converter.apply(config.getConfig()))
                .build());
    }

    private Try<PlatformConfigEntity> getTryConfig(String key, UnaryOperator<String> converter) {
        return Try.of(() -> getConfigurationAnonymous(key)
                        .orElse(PlatformConfigEntity.builder().configKey(key).build()))
                .map(configEntity -> createNewConfig(key, converter, configEntity));

    }

    /**
     * Same 10-retry DEBUG options as the single-key atomic update.
     */
    public void atomicTransactionUpdateConfigurations(Map<String, UnaryOperator<String>> converters) {
        CompletableFuture<List<PlatformConfigEntity>> retry = ExecutionUtils.retry(
                () -> transactionUpdate(converters),
                ExecutionUtils.RetryOptions.builder()
                        .logLevel(Level.DEBUG)
                        .numberOfRetries(10)
                        .build(),
                tenantTaskWrapper::addTenantContext);
        executeConfigurationsRetry(retry);
    }

    private void executeConfigurationsRetry(CompletableFuture<List<PlatformConfigEntity>> retry) {
        // Blocks on the retry future. ExecutionException or InterruptedException is replaced by
        // its cause's cause when both exist, for example the storage exception wrapped inside a
        // RetryException. Otherwise it becomes an IllegalStateException. On success, events are
        // published for each saved entity. The final get rethrows the mapped failure.
        Try.of(retry::get)
                .mapFailure(Case($(Predicates.anyOf(instanceOf(ExecutionException.class), instanceOf(InterruptedException.class))),
                        e -> Optional.ofNullable(e.getCause())
                                .flatMap(c -> Optional.ofNullable(c.getCause()))
                                .orElseGet(() -> new IllegalStateException("Could not update configuration", e))
                ))
                .andThen(this::publishUpdateEvents)
                .get();
    }

    private List<PlatformConfigEntity> transactionUpdate(Map<String, UnaryOperator<String>> converters) {
        // Try.traverse stops at the first key whose read or conversion fails, so saveConfigs only
        // runs when all converters succeeded and receives them all in one call. Only storage and
        // outdated-configuration failures become RetryException; any other failure is thrown as
        // is.
        return Try.traverse(converters.entrySet(),
                        entry -> getTryConfig(entry.getKey(), entry.getValue()))
                .map(Seq::asJava)
                .andThen(configStorage::saveConfigs)
                .mapFailure(
                        Case(
                                $(Predicates.anyOf(instanceOf(AccessStorageException.class),
                                        instanceOf(OutdatedConfigurationException.class))),
                                e -> new RetryException("Could not update configuration", e)
                        )
                )
                .get();
    }

    public List<String> getConfigurationKeysMatching(Pattern matcher) {
        // matches requires the whole key to fit the pattern: "a.*" matches "abc" but not "xabc".
        return configStorage.getConfigKeys().stream().filter(s -> matcher.matcher(s).matches()).toList();
    }

    /**
     * @param keyPattern - the key pattern to match
     * @return a list of the configurations whose keys match the given pattern.
     */
    public List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern) {
        return configStorage.getConfigurationByKeysMatching(keyPattern);
    }

    /**
     * @return a configurations list that was filtered by filter predicate.
     */
    public List<PlatformConfigEntity> getConfigsToMigrate() {
        List<PlatformConfigEntity> platformConfigEntities = configStorage.exportContent();
        // Entities come straight from exportContent without passing through decryptSecretIfNeeded,
        // so secret values stay in their stored form. Keys the storage's project-and-roles
        // predicate accepts are dropped.
        return platformConfigEntities.stream().filter(this::isConfigNotForProjectsNorRoles).toList();
    }

    private boolean isConfigNotForProjectsNorRoles(PlatformConfigEntity entity) {
        return !PlatformConfigStorageImpl.SAAS_MIGRATION_PREDICATE_FOR_PROJECT_AND_ROLES.test(entity.getConfigKey());
    }
}

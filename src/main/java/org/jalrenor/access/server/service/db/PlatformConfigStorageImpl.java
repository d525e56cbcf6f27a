/*
 * Stores platform configuration entries through a DAO and takes part in backups as the
 * "platform_configurations" section. Saves go through upsert, which reads the stored revision,
 * then inserts or updates through updateDb and checks that a row changed. SQL failures from the
 * DAO are wrapped in AccessStorageException and rethrown by Try.get. Export and import check
 * jfConfigService.isMigrationDone. Once it is true, most entries are handled by that service and
 * only project and role entries stay in this table; before that, the table holds everything. Every
 * exported or imported entity passes through the injected transformers in list order.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import io.vavr.API;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.PlatformConfigDao;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupSettingStorage;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.backup.transformers.PlatformConfigTransformer;
import org.jalrenor.access.server.service.backup.transformers.worker.WorkerPlatformConfigTransformer;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigMapper;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static io.vavr.API.$;
import static io.vavr.Predicates.instanceOf;

@Slf4j
@Service
public class PlatformConfigStorageImpl implements PlatformConfigStorage {
    /**
     * asMatchPredicate needs the whole key to match, so the quoted literal matches only that exact
     * key, not longer keys that contain it; project keys are matched by the project matcher.
     */
    public static final Predicate<String> SAAS_MIGRATION_PREDICATE_FOR_PROJECT_AND_ROLES =
            Pattern.compile(Pattern.quote("roles.v2.global.configuration")).asMatchPredicate().or(ProjectUtils.PROJECTS_CONF_KEY_MATCHER.asMatchPredicate());

    /**
     * Matches keys for LDAP settings, LDAP groups, HTTP SSO, Crowd, OAuth providers and their
     * general settings, and SAML, again by whole-key match.
     */
    private static final Predicate<String> SAAS_MIGRATION_PREDICATE_FOR_LDAP_OR_SSO =
            LdapSettingService.LDAP_CONF_KEY_MATCHER.asMatchPredicate()
                    .or(LdapGroupSettingStorage.LDAP__GROUP_CONF_KEY_MATCHER.asMatchPredicate())
                    .or(Pattern.compile(Pattern.quote("httpsso.setting")).asMatchPredicate())
                    .or(Pattern.compile(Pattern.quote("crowd.setting")).asMatchPredicate())
                    .or(OAuthProvidersService.OAUTH_CONF_KEY_MATCHER.asMatchPredicate())
                    .or(Pattern.compile(Pattern.quote("oauth.providers.general.settings")).asMatchPredicate())
                    .or(SamlService.SAML_CONF_KEY_MATCHER.asMatchPredicate());

    private final PlatformConfigDao dao;
    private final PlatformConfigMapper mapper;
    private final EncryptionWrapperService encryptionWrapperService;
    private final JFConfigService jfConfigService;
    /**
     * Applied in list order; each one sees the output of the ones before it.
     */
    private final List<PlatformConfigTransformer> configTransformers;

    public PlatformConfigStorageImpl(PlatformConfigDao dao, PlatformConfigMapper mapper,
            EncryptionWrapperService encryptionWrapperService, JFConfigService configService,
                                     List<PlatformConfigTransformer> configTransformers) {
        this.dao = dao;
        this.mapper = mapper;
        this.encryptionWrapperService = encryptionWrapperService;
        jfConfigService = configService;
        this.configTransformers = configTransformers;
    }

    /**
     * Try.get rethrows a failed upsert, so callers get an OutdatedConfigurationException or an
     * AccessStorageException after the debug log line.
     */
    @Override
    public void saveConfig(PlatformConfigEntity configEntity) {
        log.debug("Updating configuration: {}", configEntity);
        String configKey = configEntity.getConfigKey();
        upsert(configEntity)
                .onFailure(e -> log.debug("Could not update configuration for key: {}; revision: {}",
                        configKey, configEntity.getRevision(), e))
                .onSuccess(i -> log.debug("Successfully updated config for key: {}", configKey))
                .get();
    }

    @Override
    public void saveConfigs(Collection<PlatformConfigEntity> configEntities) {
        configEntities.forEach(this::saveConfig);
    }

    /**
     * Gives an empty Optional when the DAO finds no row; only SQLException is wrapped, and other
     * failures such as mapping errors are logged and rethrown unchanged.
     */
    @Override
    public Optional<PlatformConfigEntity> getConfig(String key) {
        return Try.of(() -> dao.getConfig(key))
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could find config for key: %s", e, key)
                        )
                )
                .mapTry(result -> result.map(mapper::dbObjectToEntity))
                .onFailure(e -> log.error("Could not get configuration for key: {}", key, e))
                .onSuccess(configEntity -> logOptionalConfiguration(key, configEntity.orElse(null)))
                .get();
    }

    @Override
    public void deleteConfig(String key) {
        // The count the DAO returns is not checked, so a key with no row does not cause an error
        // here.
        Try.of(() -> dao.deleteConfig(key))
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Couldn't delete config key: %s", e, key)
                        )
                )
                .onFailure(e -> log.error("Could not delete configuration for key {}", key, e))
                .get();
    }

    @Override
    public void deleteConfigs(Collection<String> keys) {
        keys.forEach(this::deleteConfig);
    }

    /**
     * The revision is read and the write happens in two separate DAO calls. If another writer
     * changes or removes the row in between, the update can touch zero rows; filterTry then turns
     * that into an OutdatedConfigurationException. A duplicate-key violation from two concurrent
     * inserts is logged at debug. Because it is an SQLException, it is then wrapped like any other
     * SQL failure.
     */
    private Try<Integer> upsert(PlatformConfigEntity configEntity) {
        String configKey = configEntity.getConfigKey();
        return Try.of(() -> dao.getCurrentRevisionByKey(configKey))
                .mapTry(result -> updateDb(configEntity, result.orElse(null)))
                .filterTry(rowsAffected -> rowsAffected > 0, () -> newOutdatedException(configEntity, configKey))
                .onFailure(SQLIntegrityConstraintViolationException.class, e -> logRaceCondition(configKey, e))
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could not upsert config for key: %s", e, configKey)
                        )
                );
    }

    /**
     * The revision must strictly increase. With a stored revision of 5, an incoming 5 or 4 is
     * rejected and an incoming 6 is written by update. With no stored row, the entity is inserted
     * whatever its revision.
     */
    private Integer updateDb(PlatformConfigEntity configEntity, @Nullable Long currentRevision) throws SQLException {
        if (currentRevision == null) {
            return dao.insert(mapper.entityToDbObject(configEntity));
        } else if (currentRevision >= configEntity.getRevision()) {
            throw new OutdatedConfigurationException(String.format(
                    "Outdated configuration for key `%s`; current config revision: %s, incoming config revision: %s",
                    configEntity.getConfigKey(), currentRevision, configEntity.getRevision()));
        }
        return dao.update(mapper.entityToDbObject(configEntity));
    }

    private void logOptionalConfiguration(String key, @Nullable PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            log.debug("No configuration found for key: {}", key);
        } else {
            log.debug("Configuration found: {}", configEntity);
        }
    }

    @Nonnull
    private AccessStorageException newAccessStorageException(String error, Throwable t, Object... params) {
        return new AccessStorageException(String.format(error, params), t);
    }

    private void logRaceCondition(String configKey, SQLIntegrityConstraintViolationException e) {
        log.debug("Could not insert configuration for key: {}", configKey, e);
    }

    @Nonnull
    private OutdatedConfigurationException newOutdatedException(PlatformConfigEntity configEntity, String configKey) {
        return new OutdatedConfigurationException(String.format(
                "Outdated configuration for key `%s`; incoming config revision: %s",
                configKey, configEntity.getRevision()));
    }

    @Override
    public String backupKey() {
        return "platform_configurations";
    }

    @Override
    public List<PlatformConfigEntity> exportContent() {
        List<PlatformConfigEntity> contentToExport;
        if (jfConfigService.isMigrationDone()) {
            contentToExport = Stream.concat(
                    jfConfigService.exportConfigs().stream(),
                    platformConfigEntityList(false).stream()
            ).toList();
        } else {
            contentToExport = platformConfigEntityList(true);
        }
        return contentToExport.stream()
                .map(this::transformForExport)
                .toList();
    }

    /**
     * With getAll false, only keys matched by the project-and-roles predicate are kept. Each kept
     * config is passed through the master encryption wrapper's decryptIfNeeded, so the export
     * holds the decrypted data.
     */
    private List<PlatformConfigEntity> platformConfigEntityList(boolean getAll) {
        return Try.of(dao::getAll)
                .mapTry(result -> result.stream()
                        .map(mapper::dbObjectToEntity)
                        .filter(entity -> getAll || isEntityProjectOrRole(entity))
                        .map(entity -> entity.toBuilder()
                                .config(encryptionWrapperService.getMasterEncryptionWrapper()
                                        .decryptIfNeeded(entity.getConfig())
                                        .getDecryptedData())
                                .build()
                        ).toList()
                )
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could not export platform configurations", e)
                        )
                )
                .get();
    }

    @Override
    public void importContent(List<PlatformConfigEntity> content, boolean saas) {
        // The table is cleared before the empty check, so importing null or an empty list still
        // removes every stored entry.
        deleteAll();
        if (CollectionUtils.isEmpty(content)) {
            return;
        }
        // Transformers run before any key filtering, so the predicates below test the transformed
        // keys.
        content = content.stream().map(this::transformForImport).toList();
        if (jfConfigService.isMigrationDone()) {
            List<PlatformConfigEntity> contentToImport;
            // A SaaS import hands only LDAP/SSO and worker keys to jfConfigService. A regular
            // import hands it everything except project and role entries.
            if (saas) {
                contentToImport = content.stream()
                        .filter(entity -> SAAS_MIGRATION_PREDICATE_FOR_LDAP_OR_SSO
                                .or(WorkerPlatformConfigTransformer.WORKER_CONF_KEY_MATCHER.asMatchPredicate())
                                .test(entity.getConfigKey())
                        ).toList();
            } else {
                contentToImport = content.stream()
                        .filter(Predicate.not(this::isEntityProjectOrRole)).toList();
            }
            jfConfigService.importConfig(contentToImport);
            // Project and role entries always go into this table after migration, whether or not
            // the import is SaaS.
            addPlatformConfigEntityList(content, this::isEntityProjectOrRole);
        } else {
            // Without migration, a regular import keeps every key except those starting with
            // "jfconnect.entitlements", unless such a key is also SaaS-eligible. A SaaS import
            // keeps only eligible keys. For example, with saas false, "jfconnect.entitlements.x"
            // is dropped unless one of the eligibility matchers accepts it.
            Predicate<PlatformConfigEntity> ifSaasFilterEligibleSaasImport =
                    entity -> (!saas && !isEntityEntitlementsOrRegisterConfig(entity)) ||
                            isEntityEligibleForSaasImport(entity);
            addPlatformConfigEntityList(content, ifSaasFilterEligibleSaasImport);
        }
    }

    private boolean isEntityEntitlementsOrRegisterConfig(PlatformConfigEntity entity) {
        // A prefix test, so any key beginning with that text counts, including longer dotted keys.
        return entity.getConfigKey().startsWith("jfconnect.entitlements");
    }

    /**
     * Try.traverse inserts the filtered entities in order and stops at the first failure; SQL
     * failures are rethrown wrapped as AccessStorageException.
     */
    private void addPlatformConfigEntityList(List<PlatformConfigEntity> content, Predicate<PlatformConfigEntity> predicate) {
        Try.traverse(content.stream()
                        .filter(predicate)
                        .map(this::encryptConfigIfNeeded)
                        .toList(),
                configEntity -> Try.of(() -> mapper.entityToDbObject(configEntity))
                        .mapTry(dao::insert)
        ).mapFailure(
                API.Case(
                        $(instanceOf(SQLException.class)),
                        e -> newAccessStorageException("Could not import platform configurations", e)
                )
        ).get();
    }

    private PlatformConfigEntity encryptConfigIfNeeded(PlatformConfigEntity configEntity) {
        // Only entities flagged secret go through the master wrapper's encryptIfNeeded. Other
        // configs are stored exactly as given.
        return !configEntity.isSecret() ? configEntity : configEntity.toBuilder()
                .config(encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(configEntity.getConfig()))
                .build();
    }

    @Override
    public TypeReference<List<PlatformConfigEntity>> type() {
        // The anonymous subclass keeps the List<PlatformConfigEntity> generic type, so Jackson can
        // read the backup section into that type.
        return new TypeReference<>(){};
    }

    private void deleteAll() {
        // The DAO's count is used only for the debug log.
        Try.of(dao::deleteAll)
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could not delete all platform config", e)
                        )
                )
                .onSuccess(count -> log.debug("{} platform configurations removed successfully", count))
                .get();
    }

    @Override
    public List<String> getConfigKeys() {
        return Try.of(dao::getConfigKeys)
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could not get configuration keys", e)
                        )
                )
                .onSuccess(keys -> log.debug("platform configuration keys: {}", keys))
                .get();
    }

    @Override
    public List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern) {
        // The pattern is passed to the DAO unchanged. Unlike export, the mapped configs are
        // returned without a decryption step.
        return Try.of(() -> dao.getConfigurationByKeysMatching(keyPattern))
                .mapTry(result -> result.stream()
                        .map(mapper::dbObjectToEntity)
                        .toList()
                )
                .mapFailure(
                        API.Case(
                                $(instanceOf(SQLException.class)),
                                e -> newAccessStorageException("Could not get configurations", e)
                        )
                )
                .get();
    }

    /**
     * A key is eligible if it matches the project-and-roles, LDAP/SSO or worker key matchers. The
     * result for each key is logged at debug.
     */
    private boolean isEntityEligibleForSaasImport(PlatformConfigEntity entity) {
        boolean eligibleForSaasImport = SAAS_MIGRATION_PREDICATE_FOR_PROJECT_AND_ROLES
                .or(SAAS_MIGRATION_PREDICATE_FOR_LDAP_OR_SSO)
                .or(WorkerPlatformConfigTransformer.WORKER_CONF_KEY_MATCHER.asMatchPredicate())
                .test(entity.getConfigKey());
        log.debug("Entity with key {} eligibleForImport: {}", entity.getConfigKey(), eligibleForSaasImport);
        return eligibleForSaasImport;
    }

    /**
     * Decides which entries stay in this table after migration and which ones are exported from
     * it.
     */
    private boolean isEntityProjectOrRole(PlatformConfigEntity entity) {
        return SAAS_MIGRATION_PREDICATE_FOR_PROJECT_AND_ROLES.test(entity.getConfigKey());
    }

    /**
     * Every transformer whose shouldTransform accepts the current entity rewrites it. That test
     * sees the output of earlier transformers, not the entity as first passed in.
     */
    private PlatformConfigEntity transformForExport(PlatformConfigEntity configEntity) {
        for (PlatformConfigTransformer transformer : configTransformers) {
            if (transformer.shouldTransform(configEntity)) {
                configEntity = transformer.transformForExport(configEntity);
            }
        }
        return configEntity;
    }

    /**
     * Mirrors transformForExport with transformForImport, in the same list order.
     */
    private PlatformConfigEntity transformForImport(PlatformConfigEntity configEntity) {
        for (PlatformConfigTransformer transformer : configTransformers) {
            if (transformer.shouldTransform(configEntity)) {
                configEntity = transformer.transformForImport(configEntity);
            }
        }
        return configEntity;
    }
}

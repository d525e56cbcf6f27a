/*
 * Resolves, persists and serves the cluster join key per tenant. The key comes from the system
 * configuration, from the database, or from a new random key, in that order. After hex validation
 * it is written to the database, encrypted with the master wrapper when needed, and in
 * single-tenant mode it is also written to the join key file. The stored database value is then
 * re-read so that concurrent writers converge on one key. @DependsOn makes the master key
 * bootstrap run first, because saving and reading the key both need EncryptionWrapperService's
 * wrapper.
 */
package org.jalrenor.access.server.startup;

import com.jalrenor.sysconf.JoinKeyData;

import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PostConstruct;
import javax.crypto.KeyGenerator;

import lombok.SneakyThrows;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.util.JoinKeyUtils;
import org.jalrenor.security.common.KeyUtils;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for the management of the join key. It caches the resolved key per tenant
 * in the {@link #joinKeys} map.
 * The join key is loaded from the following sources (in order):
 * <ol>
 *     <li>If defined - from the system configuration {@link JoinKeyData}</li>
 *     <li>From the database, under the key {@link #SHARED_SECURITY_JOIN_KEY}</li>
 *     <li>Generated. A new key is generated and saved in the database</li>
 * </ol>
 */
@Component
@DependsOn("accessStartupService")
public class JoinKeyAccess {
    private static final Logger log = LoggerFactory.getLogger(JoinKeyAccess.class);

    private static final String SHARED_SECURITY_JOIN_KEY = "shared.security.joinKey";

    private final AccessConfigsDao accessConfigsDao;
    private final InternalAccessHome internalAccessHome;
    private final AccessSystemConfigurationImpl accessSystemConfiguration;
    private final MultiTenantService multiTenantService;

    /**
     * A cache of the resolved plain join key keyed by tenant id. Single-tenant init stores its key
     * under the literal "single_tenant".
     */
    private final ConcurrentHashMap<String, String> joinKeys;
    private final EncryptionWrapperService encryptionWrapperService;

    @Autowired
    public JoinKeyAccess(AccessConfigsDao accessConfigsDao,
                         InternalAccessHome internalAccessHome,
                         AccessSystemConfigurationImpl accessSystemConfiguration,
                         MultiTenantService multiTenantService,
                         EncryptionWrapperService encryptionWrapperService) {

        this.accessConfigsDao = accessConfigsDao;
        this.internalAccessHome = internalAccessHome;
        this.accessSystemConfiguration = accessSystemConfiguration;
        this.multiTenantService = multiTenantService;
        this.encryptionWrapperService = encryptionWrapperService;
        this.joinKeys = new ConcurrentHashMap<>();
    }

    @PostConstruct
    public void init() {
        if (!multiTenantService.isEnabled()) {
            log.debug("Cluster join: Resolving join key");
            // In single-tenant mode, a resolution failure throws from tryResolveJoinKey and so
            // aborts bean creation.
            joinKeys.put("single_tenant", tryResolveJoinKey());
        }
    }

    public String getTokenSignatureVerifier() {
        // Resolves once per tenant id. If resolution yields null, as after a logged multi-tenant
        // failure, ConcurrentHashMap.computeIfAbsent stores nothing, so the next call retries.
        return joinKeys.computeIfAbsent(multiTenantService.getTenantId(), id -> tryResolveJoinKey());
    }

    /**
     * The join keys a join token may be signed with: this server's join key and the additional join keys
     * ({@code shared.security.additionalJoinKeys}, comma separated); with a key id, only the keys it names.
     */
    public List<String> getTokenSignatureVerifiers(String kid) {
        // This server's key comes first when present. Additional keys are added after it.
        List<String> keys = new ArrayList<>();
        Optional.ofNullable(getTokenSignatureVerifier()).ifPresent(keys::add);
        // The additional value is split on commas, trimmed, and empty entries are dropped. For
        // example, "a1, ,b2" adds "a1" and "b2".
        accessSystemConfiguration.getAdditionalJoinKeyData().map(JoinKeyData::getKey).ifPresent(additionalKeys ->
                Arrays.stream(additionalKeys.split(",")).map(String::trim).filter(key -> !key.isEmpty())
                        .forEach(keys::add));
        if (kid == null || kid.isEmpty()) {
            return keys;
        }
        // With a kid, only keys whose JoinKeyUtils.getKeyId equals it are kept. The result can be
        // empty.
        return keys.stream().filter(key -> kid.equals(JoinKeyUtils.getKeyId(key))).toList();
    }

    private String tryResolveJoinKey() {
        Try<String> joinKey = Try.of(this::resolveJoinKey)
                .onFailure(SQLException.class,
                        e -> log.error("Cluster join: Failed resolving join key; SQL Error:", e))
                .onFailure(DecoderException.class,
                        e -> log.error("Cluster join: Malformed join key. join key must be hex encoded", e))
                .onSuccess(s -> log.debug("Cluster join: Join key resolved successfully"));

        // Single-tenant mode fails hard. Multi-tenant mode only logs the error so that one
        // tenant's bad key does not break the others, and the method returns null.
        if (joinKey.isFailure()) {
            String err = "Cluster join: Failed resolving join key; Error: " + joinKey.getCause().getMessage();
            if (!multiTenantService.isEnabled()) {
                throw new IllegalStateException(err, joinKey.getCause());
            } else {
                log.error(err);
            }
        }

        return joinKey.getOrNull();
    }

    private String resolveJoinKey() throws DecoderException, SQLException {
        JoinKeyData joinKeyData = loadJoinKey();
        KeyUtils.validateHexEncoding(joinKeyData.getKey());
        saveJoinKey(joinKeyData);
        // Re-reading the database returns the value that actually won. When a generated key lost
        // to a key already stored, the stored one is used. The loaded key is a fallback only if
        // the read finds nothing.
        return retrieveJoinKeyFromDb().orElse(joinKeyData.getKey());
    }

    private void saveJoinKey(JoinKeyData joinKeyData) throws SQLException {
        String encryptedKey = encryptionWrapperService.getMasterEncryptionWrapper()
                .encryptIfNeeded(joinKeyData.getKey());

        // saveJoinKeyToDb returns the text it persisted, or the database key it deferred to. An
        // empty result means neither create, update nor select produced a key, and this is treated
        // as fatal.
        saveJoinKeyToDb(encryptedKey, joinKeyData).ifPresentOrElse(this::saveJoinKeyToFilesystem,
                () -> {
                    throw new IllegalStateException("Could not resolve join.key from DB");
                });
    }

    @SneakyThrows
    private void saveJoinKeyToFilesystem(String joinKey) {
        // Multi-tenant keys live only in the database, and no file is written.
        if (multiTenantService.isEnabled()) {
            return;
        }

        File joinKeyFile = new File(internalAccessHome.getSysConf().helper().getJoinKeyFile());
        Files.write(joinKeyFile.toPath(), joinKey.getBytes(StandardCharsets.UTF_8));

        // The bootstrap file is deleted only after the join key file has been written
        // successfully.
        removeExistingBootstrapFile();
    }

    private void removeExistingBootstrapFile() throws IOException {
        String bootstrapJoinKeyFilePath = internalAccessHome.getSysConf().helper().getBootstrapJoinKeyFile();
        File bootstrapJoinKeyFile = new File(bootstrapJoinKeyFilePath);
        if (bootstrapJoinKeyFile.exists()) {
            log.info("Cluster join: Removing bootstrap join key file: {}", bootstrapJoinKeyFilePath);
            Files.delete(bootstrapJoinKeyFile.toPath());
        }
    }

    private JoinKeyData loadJoinKey() {
        // The three sources are tried lazily. getJoinKeyFromDB runs only when there is no
        // configured key, and a key is generated only when both earlier lookups come back empty.
        return accessSystemConfiguration.getJoinKeyData()
                .map(this::handleRetrievedKey)
                .or(this::getJoinKeyFromDB)
                .orElseGet(this::generateJoinKey);
    }

    @SneakyThrows
    private Optional<JoinKeyData> getJoinKeyFromDB() {
        Optional<String> dbKey = retrieveJoinKeyFromDb();
        if (dbKey.isPresent()) {
            logLoadedSuccessfully("database");
            // Marked as not to be verified, since it is the database value itself.
            return Optional.ofNullable(JoinKeyData.builder()
                    .key(dbKey.get()).source("database").shouldVerify(false)
                    .build());
        } else {
            return Optional.empty();
        }
    }

    private JoinKeyData handleRetrievedKey(JoinKeyData joinKeyData) {
        logLoadedSuccessfully(joinKeyData.getSource());
        String retrievedKey = joinKeyData.getKey();
        // When verification is required, a configured key must equal any key already in the
        // database, otherwise startup fails. When it is not required, the configured key replaces
        // the stored one through the update path.
        if (joinKeyData.isShouldVerify()) {
            verifyKey(retrievedKey);
        } else {
            log.debug("Cluster join: Overriding existing join key");
        }
        return joinKeyData;
    }

    private void verifyKey(String retrievedKey) {
        Optional<String> dbKey = retrieveJoinKeyFromDb();
        if (dbKey.isPresent()) {
            // Verification passes when no key is stored yet, because there is nothing to compare
            // against.
            if (!Objects.equals(retrievedKey, dbKey.get())) {
                throw new IllegalStateException("Cluster join: Verification failed, join key mismatch");
            }
        }
    }

    private Optional<String> retrieveJoinKeyFromDb() {
        try {
            Optional<DbConfig> config = accessConfigsDao.findConfigByConfigName(SHARED_SECURITY_JOIN_KEY);
            if (config.isPresent()) {
                log.debug("getting TokenSignatureVerifier from config database");
                return config
                        .map(joinKeyConfig -> new String(joinKeyConfig.getData()))
                        .map(encryptionWrapperService.getMasterEncryptionWrapper()::decryptIfNeeded)
                        .map(DecryptionStringResult::getDecryptedData);
            }
            return Optional.empty();
        } catch (Exception e) {
            // Every failure, including decryption errors, surfaces as IllegalStateException.
            throw new IllegalStateException("Cluster join: Error retrieving join.key value from db; Error: ", e);
        }
    }

    private JoinKeyData generateJoinKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // The 128-bit AES key is used only as a source of 16 random bytes, and it is hex
            // encoded below.
            keyGen.init(128);

            // We use 16 bytes key (128 bit). when encoding as string, we should see 32 characters.
            byte[] bytes = keyGen.generateKey().getEncoded();
            String joinKeyHex = Hex.encodeHexString(bytes);
            logLoadedSuccessfully("generated");
            return JoinKeyData.builder().key(joinKeyHex).source("generated").shouldVerify(false).build();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cluster join: Cannot generate join.key: ", e);
        }
    }

    private void logLoadedSuccessfully(String source) {
        log.info("Cluster join: Join key loaded successfully (from: {})", source);
    }

    private Optional<String> saveJoinKeyToDb(String keyText, JoinKeyData joinKeyData) throws SQLException {
        log.debug("Cluster join: Saving join key to db (may be encrypted)");

        DbConfig joinKey = DbConfig.builder()
                .configName(SHARED_SECURITY_JOIN_KEY)
                .data(keyText.getBytes())
                .modified(new Date().getTime())
                .build();

        try {
            // The key is created if absent. If it exists, or if creation throws SQLException, for
            // example because another node inserted it first, handling moves to
            // updateJoinKeyIfExist.
            if (!accessConfigsDao.isConfigExist(SHARED_SECURITY_JOIN_KEY)) {
                accessConfigsDao.createConfig(joinKey);
                return Optional.of(keyText);
            } else {
                return updateJoinKeyIfExist(keyText, joinKeyData, joinKey);
            }
        } catch (SQLException e) {
            // Creation failed, fall back to update or select
            log.trace(e.getMessage());
            return updateJoinKeyIfExist(keyText, joinKeyData, joinKey);
        }
    }

    private Optional<String> updateJoinKeyIfExist(String keyText, JoinKeyData joinKeyData, DbConfig joinKey)
            throws SQLException {

        // Configured or database-sourced keys overwrite the row. A freshly generated key never
        // replaces a stored one.
        if (!joinKeyData.getSource().equals("generated")) {
            // Try to update
            log.trace("Cluster join: Could not create. Trying to update");
            accessConfigsDao.updateConfig(joinKey);
            return Optional.of(keyText);
        }
        // Select from DB.
        log.trace("Cluster join: Could not create. Trying to select from DB");
        // The existing key is returned decrypted, unlike the create and update paths, which return
        // keyText as passed in.
        return getJoinKeyFromDB().map(JoinKeyData::getKey);
    }
}

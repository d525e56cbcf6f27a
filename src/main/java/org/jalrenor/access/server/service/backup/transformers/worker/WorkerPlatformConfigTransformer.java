/*
 * Rewrites the secrets array of worker-upload config entries so a backup carries plaintext values
 * and a restore stores them encrypted under the master key of the server doing the restore.
 * shouldTransform picks entries by config key, and export and import both run through
 * transformConfig with a different per-secret function. The salt field marks each secret's state:
 * a non-null salt is the hex IV of an encrypted value, and null means plaintext.
 */
package org.jalrenor.access.server.service.backup.transformers.worker;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.access.server.service.backup.transformers.PlatformConfigTransformer;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.crypto.AesEncryptData;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.springframework.stereotype.Component;

/**
 * Transformer for worker configurations that need secret encryption/decryption.
 * <p>
 * On export: Decrypts secrets using the local master key.
 * On import: Encrypts secrets using the local master key (the destination key).
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class WorkerPlatformConfigTransformer implements PlatformConfigTransformer {

    /**
     * Pattern that matches worker config keys: workers-uploads.{suffix}
     */
    public static final Pattern WORKER_CONF_KEY_MATCHER = Pattern.compile("workers-uploads\\.(.+)");

    /**
     * Supplies the master key at call time, for both decryption and encryption.
     */
    private final SystemConfiguration systemConfiguration;

    @Override
    public boolean shouldTransform(PlatformConfigEntity entity) {
        // asMatchPredicate needs the whole key to match, so a key with extra text before the
        // prefix, or "workers-uploads." with nothing after it, is skipped.
        return WORKER_CONF_KEY_MATCHER.asMatchPredicate().test(entity.getConfigKey());
    }

    @Override
    public PlatformConfigEntity transformForExport(PlatformConfigEntity entity) {
        return transformConfig(entity, this::decryptSecret);
    }

    @Override
    public PlatformConfigEntity transformForImport(PlatformConfigEntity entity) {
        return transformConfig(entity, this::encryptSecret);
    }

    private PlatformConfigEntity transformConfig(PlatformConfigEntity entity, UnaryOperator<Secret> transformFunction) {
        String config = entity.getConfig();
        if (config == null) {
            return entity;
        }
        try {
            JsonUtils jsonUtils = JsonUtils.getInstance();
            WorkerConfigEntry workerConfigEntry = jsonUtils.readValue(config, WorkerConfigEntry.class);
            List<Secret> secrets = workerConfigEntry.secrets();
            // A config without a secrets array is passed through untouched.
            if (secrets == null) {
                return entity;
            }
            List<Secret> transformedSecrets = secrets
                    .stream()
                    .map(transformFunction)
                    .toList();
            // The output is rebuilt from the raw JSON tree, not the record, so fields other than
            // "secrets" survive the round trip.
            ObjectNode configNode = (ObjectNode) jsonUtils.readTree(config);
            configNode.set("secrets", jsonUtils.valueToTree(transformedSecrets));
            config = jsonUtils.writeValueAsString(configNode);
            return entity.toBuilder().config(config).build();
        } catch (Exception e) {
            // Parse and crypto errors land here, including the missing-key exception from
            // orElseThrow, so the original entity is returned instead of throwing.
            log.warn("Failed to parse worker config for key: {}", entity.getConfigKey(), e);
            return entity;
        }
    }

    /**
     * Decrypts a secret using the local master key.
     */
    private Secret decryptSecret(Secret secret) {
        if (secret.salt() == null) {
            return secret; // not encrypted
        }
        // With no master key configured, orElseThrow raises NoSuchElementException, which
        // transformConfig catches.
        String masterKey = systemConfiguration.getMasterKey().orElseThrow();
        SecretKey aesKey = JFrogCryptoHelper.getAesSecret(Hex.decode(masterKey));
        AesEncryptData aesEncryptData = new AesEncryptData(new IvParameterSpec(Hex.decode(secret.salt())),
                Hex.decode(secret.value()));
        byte[] decryptAes;
        decryptAes = JFrogCryptoHelper.decryptAes(aesEncryptData, aesKey);
        // Nulling the salt marks the value as plaintext, so a later encryptSecret will encrypt it;
        // new String uses the default charset, as getBytes does when encrypting.
        return new Secret(secret.key(), new String(decryptAes), null);
    }

    /**
     * Encrypts a secret using the local master key.
     */
    private Secret encryptSecret(Secret secret) {
        if (secret.salt() != null) {
            return secret; // already encrypted!
        }
        String masterKey = systemConfiguration.getMasterKey().orElseThrow();
        SecretKey aesKey = JFrogCryptoHelper.getAesSecret(Hex.decode(masterKey));
        // The IV comes back from the helper and is hex-encoded into salt, which lets decryptSecret
        // rebuild the IvParameterSpec.
        AesEncryptData aesEncryptData = JFrogCryptoHelper.encryptAes(secret.value().getBytes(), aesKey);
        return new Secret(secret.key(), Hex.toHexString(aesEncryptData.getEncryptedData()), Hex.toHexString(aesEncryptData.getInitVector().getIV()));
    }
}

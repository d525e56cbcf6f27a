/*
 * Stores named shared-data configurations through the storage service, passing each payload
 * through the master encryption wrapper on save and back through it on read. Encrypt and decrypt
 * both turn the bytes into a string with EncodingType, let the wrapper process it "if needed", and
 * take the bytes of the resulting string. On FullEncrypt or FullDecrypt events, every stored
 * config except the one named "access" is rewritten with the matching transform.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.config.AccessSharedDataImpl;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.service.db.AccessSharedDataConfigurationStorageService;
import org.jalrenor.access.server.service.security.FullDecrypt;
import org.jalrenor.access.server.service.security.FullEncrypt;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.security.crypto.EncodingType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class SharedDataConfigServiceImpl implements SharedDataService {
    private final AccessSharedDataConfigurationStorageService dataStorageService;
    private final EncryptionWrapperService encryptionWrapperService;

    @Autowired
    public SharedDataConfigServiceImpl(AccessSharedDataConfigurationStorageService dataStorageService, EncryptionWrapperService encryptionWrapperService) {
        this.dataStorageService = dataStorageService;
        this.encryptionWrapperService = encryptionWrapperService;
    }

    @Override
    public void saveConfiguration(@Nonnull AccessSharedData data, boolean addOnly) {
        // The other fields are copied from the given data, and only the payload is replaced by its
        // encrypted form. addOnly is handed to saveConfig unchanged.
        dataStorageService.saveConfig(
                AccessSharedDataImpl.buildFrom(data)
                        .data(encrypt(data.getData()))
                        .build(),
                addOnly);
    }

    @Override
    public AccessSharedData getConfigurationData(String configName) {
        byte[] config = dataStorageService.findConfig(configName);
        // A null result and an empty array are both treated as not found, so the caller gets null
        // rather than a config with an empty payload.
        if (config != null && config.length > 0) {
            return new AccessSharedDataImpl(configName, decrypt(config));
        }
        return null;
    }

    private byte[] encrypt(byte[] data) {
        return encryptionWrapperService.getMasterEncryptionWrapper()
                .encryptIfNeeded(EncodingType.bytesToString(data)).getBytes();
    }

    private byte[] decrypt(byte[] data) {
        return encryptionWrapperService.getMasterEncryptionWrapper()
                .decryptIfNeeded(EncodingType.bytesToString(data)).getDecryptedData().getBytes();
    }

    @EventListener(FullEncrypt.class)
    public void encryptAll() {
        applyFunctionOnDataAndSave(this::encrypt);
    }

    @EventListener(FullDecrypt.class)
    public void decryptAll() {
        applyFunctionOnDataAndSave(this::decrypt);
    }

    private void applyFunctionOnDataAndSave(Function<byte[], byte[]> applier) {
        // Every config is transformed in memory and collected into a list before a single update
        // call writes them back.
        List<DbConfig> updatedObjects = dataStorageService.findAllConfigs()
                .stream()
                // the 'access' config is left untouched
                .filter(dbConfig -> !dbConfig.getConfigName().equals("access"))
                .map(dbConfig -> dbConfig.toBuilder().data(applier.apply(dbConfig.getData())).build())
                .collect(Collectors.toList());
        // Only the rewritten list is passed on, so the "access" config is not part of this update.
        dataStorageService.updateConfigsWithoutTimestamp(updatedObjects);
    }
}

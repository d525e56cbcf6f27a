/*
 * Stores trusted certificates as config rows named "trusted." plus the certificate name, with the
 * certificate text passed through the master encryption wrapper's encryptIfNeeded on write and
 * decryptIfNeeded on read. getCertificates loads the rows, strips the prefix and decrypts each
 * one. replaceCertificates clears the stored set and inserts the given containers through
 * addCertificates. As a backup participant, it exports each certificate as its string form and
 * imports either by replacing or by appending, then publishes an InvalidateTokensCache event; DAO
 * SQLExceptions are rethrown as AccessStorageException.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.CertificateContainer;
import org.jalrenor.access.server.model.CertificateContainerImpl;
import org.jalrenor.access.server.service.auth.InvalidateTokensCache;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TrustedCertificateStorageServiceImpl
    implements TrustedCertificateStorageService, Backupable<Collection<String>> {

  private final AccessConfigsDao accessConfigsDao;
  private final EncryptionWrapperService encryptionWrapperService;

  static final String ACCESS_TRUSTED_CONFIGURATION_NAME = "trusted_certificates";
  static final String KEY_PREFIX = "trusted.";
  /**
   * Used to cut the prefix from row names, e.g. "trusted.root".substring(8) gives "root"; the
   * prefix written in addCertificates must keep this length.
   */
  static final int PREFIX_LENGTH = KEY_PREFIX.length();

  private final ApplicationEventPublisher publisher;

  @Autowired
  public TrustedCertificateStorageServiceImpl(
      AccessConfigsDao accessConfigsDao,
      EncryptionWrapperService encryptionWrapperService,
      ApplicationEventPublisher publisher) {
    this.accessConfigsDao = accessConfigsDao;
    this.encryptionWrapperService = encryptionWrapperService;
    this.publisher = publisher;
  }

  @Override
  public List<CertificateContainer> getCertificates() {
    try {
      List<DbConfig> configByConfigName = accessConfigsDao.findTrustedConfigs();
      // The guard skips building the list of names when debug logging is off.
      if (log.isDebugEnabled()) {
        log.debug(
            "getCertificates {} ",
            configByConfigName.stream().map(DbConfig::getConfigName).toList());
      }
      return configByConfigName.stream()
          .<CertificateContainer>map(
              config ->
                  CertificateContainerImpl.builder()
                      .certificateName(config.getConfigName().substring(PREFIX_LENGTH))
                      .certificate(
                          encryptionWrapperService
                              .getMasterEncryptionWrapper()
                              .decryptIfNeeded(new String(config.getData()))
                              .getDecryptedData())
                      .build())
          .toList();
    } catch (SQLException e) {
      throw new AccessStorageException(
          "Could not find config by config name: " + ACCESS_TRUSTED_CONFIGURATION_NAME, e);
    }
  }

  @Override
  public void replaceCertificates(Collection<CertificateContainer> data) {
    try {
      // Deleting first leaves only the given containers stored; an empty collection therefore
      // leaves no trusted certificates.
      accessConfigsDao.deleteAllTrusted();
      addCertificates(data);
    } catch (SQLException e) {
      throw new AccessStorageException(
          "Failed to update config: " + ACCESS_TRUSTED_CONFIGURATION_NAME, e);
    }
  }

  private void addCertificates(Collection<CertificateContainer> data) throws SQLException {
    // The wrapper is fetched once and reused for every container in the batch.
    EncryptionWrapper encryptor = encryptionWrapperService.getMasterEncryptionWrapper();
    for (CertificateContainer container : data) {
      DbConfig dbConfig =
          DbConfig.builder()
              .configName("trusted." + container.getCertificateName())
              .data(
                  encryptor
                      .encryptIfNeeded(container.getCertificate())
                      .getBytes(StandardCharsets.UTF_8))
              .modified(ClockUtils.epochMillis())
              .build();
      // One row per container, each stamped with the current epoch millis; an empty collection
      // writes nothing.
      accessConfigsDao.createConfig(dbConfig);
    }
  }

  @Override
  public @Nonnull String backupKey() {
    return ACCESS_TRUSTED_CONFIGURATION_NAME;
  }

  @Override
  public Collection<String> exportContent() {
    // Restoring depends on CertificateContainerImpl.fromString parsing what toString produces
    // here.
    return getCertificates().stream().map(CertificateContainer::toString).toList();
  }

  @Override
  public void importContent(Collection<String> content, boolean saas) {
    replaceCertificates(content.stream().map(CertificateContainerImpl::fromString).toList());
    // Reached only if the replace did not throw, so the event follows a completed write.
    publisher.publishEvent(new InvalidateTokensCache());
  }

  @Override
  public void importAppendContent(Collection<String> content, boolean saas) {
    try {
      // Unlike importContent, existing rows are kept and the parsed certificates are added
      // alongside them.
      addCertificates(content.stream().map(CertificateContainerImpl::fromString).toList());
      publisher.publishEvent(new InvalidateTokensCache());
    } catch (SQLException e) {
      throw new AccessStorageException(
          "Failed to update config: " + ACCESS_TRUSTED_CONFIGURATION_NAME, e);
    }
  }

  @Override
  public TypeReference<Collection<String>> type() {
    // The anonymous subclass keeps the Collection<String> type argument at runtime so backup data
    // can be deserialized to it.
    return new TypeReference<>() {};
  }
}

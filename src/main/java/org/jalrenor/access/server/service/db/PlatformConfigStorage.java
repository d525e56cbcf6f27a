/*
 * Declares storage for platform configuration entities addressed by string keys, with backup
 * support over a list of them. The bulk save and bulk delete are marked @Transactional, so under
 * Spring transaction management each batch runs in a single transaction.
 */
package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.springframework.transaction.annotation.Transactional;

public interface PlatformConfigStorage extends Backupable<List<PlatformConfigEntity>> {

    void saveConfig(PlatformConfigEntity config);

    @Transactional
    void saveConfigs(Collection<PlatformConfigEntity> configs);

    Optional<PlatformConfigEntity> getConfig(String key);

    void deleteConfig(String key);

    @Transactional
    void deleteConfigs(Collection<String> keys);

    List<String> getConfigKeys();

    List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern);
}

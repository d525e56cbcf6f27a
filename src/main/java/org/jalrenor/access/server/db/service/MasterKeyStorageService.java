package org.jalrenor.access.server.db.service;

import org.jalrenor.security.common.MasterKeyStatus;

/**
 * Service used for Master Key
 */
public interface MasterKeyStorageService {
    /**
     * Checks if the provided Master Key already exists
     * @param masterKey Raw Data
     * @return true if exists
     */
    boolean isKeyExists(String masterKey);

    /**
     * Insert Master Key db object
     * @param masterKeyStatus Master Key object
     * @return true if done
     */
    boolean insertMasterKey(MasterKeyStatus masterKeyStatus);

    /**
     * Get current instance Master Key
     * @return null or existing Master Key
     */
    MasterKeyStatus getMasterKeyInfo();
}

package org.jalrenor.access.key.master;

import org.jalrenor.access.key.master.status.DbMasterKeyStatus;

/**
 * The stored fingerprint of the cluster's master key.
 */
public interface MasterKeyStorage {

    /**
     * @return the stored status, or null when no node stored one yet
     */
    DbMasterKeyStatus getMasterKeyStatus();

    /**
     * @return false when the status could not be stored (another node stored one first)
     */
    boolean insertMasterKeyStatus(DbMasterKeyStatus masterKeyStatus);

    boolean isKeyExists(String fingerprint);
}

package org.jalrenor.access.key.master.status;

/**
 * Where the fingerprint of the master key in use is stored, so every node can check it holds the same key.
 */
public interface MasterKeyStatusDao {

    /**
     * @return the stored status, or null when none is stored
     */
    DbMasterKeyStatus getMasterKeyStatus();

    int addMasterKeyStatus(DbMasterKeyStatus masterKeyStatus);

    boolean removeMasterKeyStatus(String fingerprint);

    boolean exists(String keyFingerprint);
}

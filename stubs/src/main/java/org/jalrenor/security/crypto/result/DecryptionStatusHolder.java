/* Stand-in for the maker's security library: collects the outcome of decrypting several parts of one value. */
package org.jalrenor.security.crypto.result;

public class DecryptionStatusHolder {

    private DecryptionStatus status = DecryptionStatus.NOT_ENCRYPTED;

    public DecryptionStatus getStatus() {
        return status;
    }

    /**
     * A failure is kept once recorded; a success replaces "not encrypted".
     */
    public void update(DecryptionStatus newStatus) {
        if (status != DecryptionStatus.DECRYPTION_FAILED && newStatus != DecryptionStatus.NOT_ENCRYPTED) {
            status = newStatus;
        }
    }
}

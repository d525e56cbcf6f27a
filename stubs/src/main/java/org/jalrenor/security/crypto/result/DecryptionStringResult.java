/* Stand-in for the maker's security library: a decrypted string and how it was obtained. */
package org.jalrenor.security.crypto.result;

/**
 * For a value that was not encrypted, or could not be decrypted, the data is the input unchanged.
 */
public class DecryptionStringResult {

    private final DecryptionStatus status;
    private final String decryptedData;

    public DecryptionStringResult(DecryptionStatus status, String decryptedData) {
        this.status = status;
        this.decryptedData = decryptedData;
    }

    public DecryptionStatus getStatus() {
        return status;
    }

    public String getDecryptedData() {
        return decryptedData;
    }
}

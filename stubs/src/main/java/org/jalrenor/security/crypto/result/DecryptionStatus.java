/* Stand-in for the maker's security library: outcome of a decryption attempt. */
package org.jalrenor.security.crypto.result;

public enum DecryptionStatus {
    SUCCESS,
    NOT_ENCRYPTED,
    DECRYPTION_FAILED
}

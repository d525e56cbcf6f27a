/* Stand-in for the maker's security library: a user's key pair as key objects. */
package org.jalrenor.security.crypto;

import java.security.KeyPair;

public class DecodedKeyPair {

    private final KeyPair keyPair;

    public DecodedKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}

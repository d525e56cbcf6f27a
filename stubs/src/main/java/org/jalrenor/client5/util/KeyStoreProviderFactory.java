/* Stand-in for the maker's HTTP client library (HttpClient 5): KeyStoreProvider over a loaded key store. */
package org.jalrenor.client5.util;

import java.security.KeyStore;
import java.security.KeyStoreException;

public final class KeyStoreProviderFactory {

    private KeyStoreProviderFactory() {
    }

    /**
     * @throws KeyStoreProviderException when the key store is not loaded or holds no entry
     */
    public static KeyStoreProvider getProvider(KeyStore keyStore, String password) throws KeyStoreProviderException {
        try {
            if (keyStore.size() == 0) {
                throw new KeyStoreProviderException("The key store holds no entry", null);
            }
        } catch (KeyStoreException e) {
            throw new KeyStoreProviderException("The key store is not loaded", e);
        }
        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        return new KeyStoreProvider() {
            @Override
            public KeyStore getKeyStore() {
                return keyStore;
            }

            @Override
            public char[] getPassword() {
                return passwordChars.clone();
            }
        };
    }
}

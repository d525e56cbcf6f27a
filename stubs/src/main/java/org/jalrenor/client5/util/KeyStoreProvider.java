/* Stand-in for the maker's HTTP client library (HttpClient 5): key material for TLS client certificates. */
package org.jalrenor.client5.util;

import java.security.KeyStore;

public interface KeyStoreProvider {

    KeyStore getKeyStore();

    char[] getPassword();
}

/* Stand-in for the maker's HTTP client library (HttpClient 5): a key store cannot be used for client certificates. */
package org.jalrenor.client5.util;

public class KeyStoreProviderException extends Exception {

    public KeyStoreProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the maker's security library: a certificate could not be built or signed. */
package org.jalrenor.security.ssl;

public class CertificateGenerationException extends Exception {

    public CertificateGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}

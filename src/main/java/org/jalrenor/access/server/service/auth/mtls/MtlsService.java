package org.jalrenor.access.server.service.auth.mtls;

import jakarta.annotation.Nonnull;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

import org.jalrenor.access.server.config.immutable.ConfigMtls;

/**
 * Login with a client certificate: the username is taken from the certificate's common name.
 */
public interface MtlsService {

    boolean isEnabled();

    String resolveUsername(String certificateString) throws CertificateException, UnsupportedEncodingException, ExecutionException;

    @Nonnull
    ConfigMtls getConfig();
}

/*
 * Exposes a certificate and its name, both as plain strings.
 */
package org.jalrenor.access.server.model;

/**
 * A named certificate.
 */
public interface CertificateContainer {
    String getCertificateName();

    String getCertificate();
}

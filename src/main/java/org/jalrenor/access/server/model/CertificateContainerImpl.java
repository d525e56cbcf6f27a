/*
 * Holds a certificate name and certificate text, returns empty strings for missing values, and
 * converts to and from a single string joined by a fixed delimiter.
 */
package org.jalrenor.access.server.model;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class CertificateContainerImpl implements CertificateContainer {

    String certificateName;

    String certificate;

    private static final String DELIMITER = "###-###";

    @Override
    public String getCertificateName() {
        return Optional.ofNullable(certificateName).orElse("");
    }

    @Override
    public String getCertificate() {
        return Optional.ofNullable(certificate).orElse("");
    }

    @Override
    public String toString() {
        return certificateName
                +
                DELIMITER
                +
                certificate;
    }

    /**
     * Splits on the delimiter and needs exactly two parts, so "a###-###b" gives name a and
     * certificate b. Text that holds the delimiter twice, or ends in it, throws, because split
     * drops trailing empty parts.
     */
    public static CertificateContainer fromString(String str) {
        String[] split = str.split(DELIMITER);
        if (split.length!= 2) {
            throw new IllegalArgumentException("Can not convert to " + CertificateContainerImpl.class.getSimpleName());
        }
        return CertificateContainerImpl.builder()
                .certificateName(split[0])
                .certificate(split[1])
                .build();
    }
}

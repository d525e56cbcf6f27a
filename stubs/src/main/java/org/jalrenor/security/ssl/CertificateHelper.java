/* Stand-in for the maker's security library: certificate helpers over bcpkix. */
package org.jalrenor.security.ssl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class CertificateHelper {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CertificateHelper() {
    }

    /**
     * A positive random 64-bit serial number.
     */
    public static BigInteger randomSerialNumber() {
        return new BigInteger(64, RANDOM).setBit(63);
    }

    /**
     * @return the issuer's CN, or null when the issuer name has none
     */
    public static String getCertificateIssuerCommonName(X509Certificate certificate) {
        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        RDN[] commonNames = issuer.getRDNs(BCStyle.CN);
        return commonNames.length == 0 ? null : IETFUtils.valueToString(commonNames[0].getFirst().getValue());
    }

    /**
     * A self-signed CA certificate for the key pair, valid from now for the given number of years.
     */
    public static X509Certificate generateRootCertificate(KeyPair keyPair, String commonName, int validityYears)
            throws CertificateGenerationException {
        return SignedCertificateBuilder.builder()
                .iss(commonName).issPrivateKey(keyPair.getPrivate())
                .sub(commonName).subPublicKey(keyPair.getPublic())
                .serialNumber(randomSerialNumber())
                .expireIn(Duration.ofDays(365L * validityYears).toMillis())
                .isCA(true)
                .buildX509Certificate();
    }
}

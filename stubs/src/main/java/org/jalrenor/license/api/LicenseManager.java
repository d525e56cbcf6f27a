// Stand-in for the platform's licence library. A licence key is base64 of a JSON licence whose
// products each carry an ECDSA (P-256, SHA-256) signature over the product's other fields. Every
// product must verify against the licence public key and be valid now (validFrom..expires).
// The public key is a curve point found by hashing a fixed text, so nobody holds its private key:
// no licence key passes this check, and the program runs unlicensed.
package org.jalrenor.license.api;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.license.exception.LicenseException;

public class LicenseManager {
    private static final String PUBLIC_KEY_SEED = "org.jalrenor.license public key: hashed onto P-256, no private key exists";
    private static final PublicKey PUBLIC_KEY = derivePublicKey();
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .build();

    public String formatLicenseKey(String licenseKey) {
        return StringUtils.deleteWhitespace(licenseKey);
    }

    public String licenseKeyHash(String licenseKey) {
        return DigestUtils.sha256Hex(formatLicenseKey(licenseKey));
    }

    public License loadLicense(String licenseKey) throws LicenseException {
        License license = decode(licenseKey);
        if (license.getProducts() == null || license.getProducts().isEmpty()) {
            throw new LicenseException("The license holds no product");
        }
        Date now = new Date();
        for (Map.Entry<String, Product> entry : license.getProducts().entrySet()) {
            Product product = entry.getValue();
            if (product == null || !isSigned(entry.getKey(), product)) {
                throw new LicenseException("The license signature of product '" + entry.getKey() + "' is not valid");
            }
            if (product.getValidFrom() == null || product.getExpires() == null
                    || now.before(product.getValidFrom()) || now.after(product.getExpires())) {
                throw new LicenseException("The license of product '" + entry.getKey() + "' is not valid at " + now);
            }
        }
        return license;
    }

    private License decode(String licenseKey) throws LicenseException {
        if (StringUtils.isBlank(licenseKey)) {
            throw new LicenseException("The license key is empty");
        }
        try {
            return MAPPER.readValue(Base64.getMimeDecoder().decode(formatLicenseKey(licenseKey)), License.class);
        } catch (Exception e) {
            throw new LicenseException("The license key cannot be read", e);
        }
    }

    private boolean isSigned(String productName, Product product) throws LicenseException {
        if (StringUtils.isBlank(product.getSignature())) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> signed = MAPPER.convertValue(product, TreeMap.class);
        signed.remove("signature");
        signed.put("name", productName);
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(PUBLIC_KEY);
            verifier.update(MAPPER.writeValueAsBytes(signed));
            return verifier.verify(Base64.getDecoder().decode(product.getSignature()));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        } catch (Exception e) {
            throw new LicenseException("The license of product '" + productName + "' cannot be read", e);
        }
    }

    /**
     * Hashes the seed (with a counter) to an x coordinate until x^3 + ax + b has a square root
     * modulo p (p = 3 mod 4 for P-256), and takes that point as the public key.
     */
    private static PublicKey derivePublicKey() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
            BigInteger p = ((ECFieldFp) curve.getCurve().getField()).getP();
            BigInteger a = curve.getCurve().getA();
            BigInteger b = curve.getCurve().getB();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (int counter = 0; ; counter++) {
                byte[] digest = sha256.digest((PUBLIC_KEY_SEED + ":" + counter).getBytes(StandardCharsets.UTF_8));
                BigInteger x = new BigInteger(1, digest).mod(p);
                BigInteger rhs = x.pow(3).add(a.multiply(x)).add(b).mod(p);
                BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
                if (y.multiply(y).mod(p).equals(rhs)) {
                    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), curve));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot build the license public key", e);
        }
    }
}

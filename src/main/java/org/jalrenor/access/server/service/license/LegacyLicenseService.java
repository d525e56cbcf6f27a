package org.jalrenor.access.server.service.license;

import java.util.stream.Stream;

import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * Licence tier answers for this node, read from the licence keys configured for it.
 */
public interface LegacyLicenseService {

    boolean isEnterprisePlus();

    boolean isEnterprise();

    boolean isPro();

    boolean isEdge();

    boolean isTrial();

    boolean isEnterpriseX();

    SubscriptionType getSubscriptionType();

    long getMaxNumberOfProject();

    void removeLicense();

    /**
     * Null when the key cannot be read, is not validly signed or is not valid now.
     */
    License loadLicense(String licenseKey);

    String hashLicenseKey(String licenseKey);

    Stream<String> getJpdLicenseKeys();

    boolean isEntitledByLicense(Product.Type licenseType);
}

package org.jalrenor.access.server.service.entitlements;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * A named entitlement is answered by the entitlement service when it enforces entitlements. Otherwise the
 * licence must reach the required tier and, when a subscription is set, the subscription too (an Enterprise
 * Plus licence covers any subscription), as the licence checks of the features do.
 */
@Slf4j
@Service
public class EntitlementServiceImpl implements EntitlementService {

    private final JFConnectEntitlementsService jfConnectEntitlementsService;
    private final LegacyLicenseService licenseService;

    public EntitlementServiceImpl(JFConnectEntitlementsService jfConnectEntitlementsService, LegacyLicenseService licenseService) {
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        this.licenseService = licenseService;
    }

    @Override
    public Result isEntitled(Requirement requirement) {
        if (StringUtils.isNotBlank(requirement.entitlementName())) {
            Boolean entitled = jfConnectEntitlementsService.isEntitled(requirement.entitlementName());
            if (entitled != null) {
                log.debug("Entitlement '{}' enforced, entitled: {}", requirement.entitlementName(), entitled);
                return new Result(entitled, EntitlementType.ENTITLEMENT);
            }
        }
        if (!licenseService.isEntitledByLicense(requirement.minLicenseType())) {
            return new Result(false, EntitlementType.LICENSE);
        }
        SubscriptionType subscription = licenseService.getSubscriptionType();
        if (subscription != SubscriptionType.NONE && subscription.compareTo(requirement.minSubscriptionType()) < 0
                && !licenseService.isEnterprisePlus()) {
            return new Result(false, EntitlementType.SUBSCRIPTION);
        }
        return new Result(true, EntitlementType.LICENSE);
    }

    @Override
    public String getCentralAuthToken() {
        return jfConnectEntitlementsService.getCentralAuthToken();
    }
}

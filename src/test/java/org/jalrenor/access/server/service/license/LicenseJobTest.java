/*
 * Checks the licence service on a test server with no licence installed. Every tier query is
 * false, the project limit is 3, and commercial and public API checks throw ForbiddenException.
 * Entitlement answers fall back to the licence. A second test stores a key whose signature is not
 * the issuer's under this node's licence config key. That key is kept but grants nothing and stays
 * out of the licence registration record. The key helper builds such a key as MIME Base64 of a
 * licence JSON.
 */
package org.jalrenor.access.server.service.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.EntitlementType;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Without a licence every tier answer, quota and entitlement of the program refuses, and a forged key changes nothing.
 */
class LicenseJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private final LegacyLicenseServiceImpl license = context.getBean(LegacyLicenseServiceImpl.class);

    @Test
    void withoutALicenceTiersQuotaAndEntitlementsRefuse() {
        // Six tier checks in one array, so one containsOnly(false) covers them all.
        assertThat(new boolean[]{license.isPro(), license.isEnterprise(), license.isEnterprisePlus(), license.isEdge(),
                license.isTrial(), license.isEnterpriseX()}).containsOnly(false);
        // Without a licence the project limit is 3.
        assertThat(license.getMaxNumberOfProject()).isEqualTo(3);
        // The OSS level passes without throwing.
        license.assertSufficientLicense(Product.Type.OSS);
        assertThatThrownBy(() -> license.assertSufficientLicense(Product.Type.COMMERCIAL)).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(license::assertPublicApiEnabledByLicense).isInstanceOf(ForbiddenException.class);
        // Raising the project limit is refused with no licence.
        assertThatThrownBy(() -> license.setMaxTotalProject(500)).isInstanceOf(IllegalArgumentException.class);

        // the entitlement connector is off (jfconnect.enabled unset): nothing is enforced by entitlement, the licence decides
        JFConnectEntitlementsService entitlements = context.getBean(JFConnectEntitlementsService.class);
        // Null rather than false: the connector gives no answer.
        assertThat(entitlements.isEntitled(JFConnectEntitlementsService.FEDERATION_ENTITLEMENT_NAME)).isNull();
        assertThat(entitlements.getEntitlementLimit(JFConnectEntitlementsService.PROJECTS_ENTITLEMENT_NAME)).isEmpty();
        assertThat(entitlements.isSaas()).isFalse();

        EntitlementService entitlementService = context.getBean(EntitlementService.class);
        // A requirement above the lowest levels is refused, and the Result names LICENSE as the
        // deciding source.
        assertThat(entitlementService.isEntitled(Requirement.builder().entitlementName("scim")
                .minSubscriptionType(SubscriptionType.PRO).minLicenseType(Product.Type.COMMERCIAL).build()))
                .isEqualTo(new Result(false, EntitlementType.LICENSE));
        // The lowest requirement, NONE and OSS, is granted, again decided by LICENSE.
        assertThat(entitlementService.isEntitled(Requirement.builder().entitlementName("")
                .minSubscriptionType(SubscriptionType.NONE).minLicenseType(Product.Type.OSS).build()))
                .isEqualTo(new Result(true, EntitlementType.LICENSE));
        assertThat(entitlementService.getCentralAuthToken()).isNull();
    }

    @Test
    void aForgedKeyIsRefused() {
        // Milliseconds in a day. The key is valid from a day ago to 365 days ahead, so its dates
        // give no reason to refuse it.
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        String forged = key("ENTERPRISE_PLUS", now - day, now + 365 * day);
        // loadLicense returns null for the forged key.
        assertThat(license.loadLicense(forged)).isNull();

        JFConfigService config = context.getBean(JFConfigService.class);
        // The licence key is stored per node, under the node id followed by .license.key.
        String nodeKey = context.getBean(AccessNodeIdProvider.class).getId() + ".license.key";
        // The update ignores the old value and writes the forged key.
        config.setConfigAtomic(nodeKey, old -> forged);
        try {
            // Drops cached licence state so the calls below read the stored key.
            license.invalidateCache();
            // getJpdLicenseKeys returns the key with whitespace removed, which strips the line
            // breaks the MIME encoder inserts.
            assertThat(license.getJpdLicenseKeys()).contains(forged.replaceAll("\\s", ""));
            assertThat(license.isPro()).isFalse();
            assertThat(license.isEnterprisePlus()).isFalse();
            assertThat(license.getMaxNumberOfProject()).isEqualTo(3);
            // the licence registration record leaves the key out
            assertThat(config.getConfigOptional("jfconnect.entitlements.register").orElseThrow().getConfig())
                    .contains("\"licenses\":[]").doesNotContain(license.hashLicenseKey(forged));
        } finally {
            // Deletes the key and invalidates again, so later tests see no licence.
            config.deleteConfig(nodeKey);
            license.invalidateCache();
        }
    }

    /** A licence key as the licence library reads it: an Enterprise Plus product whose signature is not the issuer's. */
    private static String key(String type, long validFrom, long expires) {
        // formatted fills in the type, validFrom and expires; the signature is fixed text.
        String json = """
                {"version":"2","products":{"artifactory":{"id":"p1","owner":"forger","type":"%s","trial":false,
                "validFrom":%d,"expires":%d,"signature":"MEUCIQDp2eFsm7ffq0IYyoa5hzgvZJLlDk0oGzj0bVmI8t1qGwIgW3kZ8xzy7sD9Yd7r1o3r3s2K5v2J8x1v3yYc8k9z1qU="}}}
                """.formatted(type, validFrom, expires);
        // MIME Base64 splits the output into lines of at most 76 characters separated by CRLF.
        return Base64.getMimeEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Drives SAML login without an identity provider. A setting is created and a ready-made assertion
 * is handed to the login service, then the resulting user is checked for realm, email, groups and
 * session index. The test next checks the service provider certificate: asking with false returns
 * the same certificate twice, and asking with true returns a different one. Finally, disabling the
 * setting makes login throw, and the setting is deleted.
 */
package org.jalrenor.access.server.service.auth.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.junit.jupiter.api.Test;
import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertion;

/**
 * SAML: settings, the login from an already validated assertion, and the service provider's certificate.
 */
class SamlLoginJobTest {

    @Test
    void settingsLoginFromAnAssertionAndServiceProviderCertificate() {
        ServiceAdmin.login();
        SamlService saml = bean(SamlService.class);
        SamlLoginService samlLogin = bean(SamlLoginService.class);
        // This is the only program group the assertion can match, and the assertion sends its name
        // in upper case.
        bean(GroupsService.class).create(GroupSpec.builder().name("saml-devs").build());
        // groupAttribute with syncGroups makes login read groups from "groups", emailAttribute
        // points at "email", and autoUserCreation lets the unknown name id become a local user.
        SamlSetting setting = SamlSetting.builder().name("idp1").enableIntegration(true).loginUrl("https://idp.example/login")
                .logoutUrl("https://idp.example/logout").serviceProviderName("access").emailAttribute("email")
                .groupAttribute("groups").syncGroups(true).autoUserCreation(true).build();
        saml.create(setting);
        assertThat(saml.getSetting("idp1")).hasValueSatisfying(stored -> assertThat(stored.loginUrl()).isEqualTo("https://idp.example/login"));
        assertThat(saml.getAuthenticateUrlData()).extracting(data -> data.getName()).contains("idp1");

        // The name id becomes the username found by the users lookup, and the "groups" values hold
        // one matching name in different case plus one unknown name.
        Saml2ResponseAssertion assertion = Saml2ResponseAssertion.withResponseValue("<response/>").nameId("sam").sessionIndexes(List.of("s1"))
                .attributes(Map.of("email", List.of("sam@example.com"), "groups", List.of("SAML-DEVS", "unknown"))).build();
        LoginUser sam = samlLogin.login(assertion, "s1", "idp1");
        assertThat(sam.getRealm()).isEqualTo(Realm.SAML);
        assertThat(sam.getEmail()).isEqualTo("sam@example.com");
        // Group values are matched to existing groups ignoring case; unknown ones are dropped. New users also join
        // the auto-join group "readers".
        assertThat(sam.getGroups()).containsExactlyInAnyOrder("saml-devs", "readers");
        assertThat(sam.getSamlSessionIndex()).isEqualTo("s1");
        assertThat(bean(UsersService.class).findByUsername("sam").getRealm()).isEqualTo(Realm.SAML);

        String certificate = saml.getPublicCertificateForEncryption(false);
        // Asking twice with false gives the same certificate, so it is kept between calls.
        assertThat(saml.getPublicCertificateForEncryption(false)).isEqualTo(certificate);
        // The stored certificate's public key uses the same algorithm as the service's private
        // key.
        assertThat(saml.readCertificate()).hasValueSatisfying(read ->
                assertThat(((X509Certificate) read).getPublicKey().getAlgorithm()).isEqualTo(saml.getPrivateKey().getAlgorithm()));
        // With true the result differs from the certificate returned before.
        assertThat(saml.getPublicCertificateForEncryption(true)).isNotEqualTo(certificate);

        saml.update(setting.toBuilder().enableIntegration(false).build());
        // Once integration is disabled, the same assertion is refused with IllegalStateException.
        assertThatThrownBy(() -> samlLogin.login(assertion, "s2", "idp1")).isInstanceOf(IllegalStateException.class);
        saml.delete("idp1");
        assertThat(saml.list()).extracting(SamlSetting::name).doesNotContain("idp1");
    }
}

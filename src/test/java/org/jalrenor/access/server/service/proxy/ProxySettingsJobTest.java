/*
 * Drives ProxySettingsService through one ordered sequence on the shared test server and checks,
 * after each step, both what the service returns and the JFConfig entries it writes. The steps
 * depend on each other: proxies are created, conflicting requests are refused, a platform default
 * is added, the default moves to another proxy, and all proxies are deleted. Each step reuses the
 * proxies left by the one before.
 */
package org.jalrenor.access.server.service.proxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The proxies the program keeps: one proxy per service id, the platform default mirrored for the Crowd client,
 * passwords encrypted.
 */
class ProxySettingsJobTest {

    /**
     * The application context is static and shared by every test instance, while the two service
     * beans are fetched from it each time an instance is built.
     */
    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private final ProxySettingsService proxies = context.getBean(ProxySettingsService.class);
    private final JFConfigService config = context.getBean(JFConfigService.class);

    /**
     * Host and password are derived from the key, for example "pxa" gives host pxa.example.com and
     * password px-pass-pxa, so later assertions can tell which proxy a stored config came from.
     */
    private static ProxySetting proxy(String key, String services, boolean platformDefault) {
        return ProxySetting.builder().key(key).host(key + ".example.com").port(8888).username("px")
                .password("px-pass-" + key).services(services).platformDefault(platformDefault).build();
    }

    @Test
    void eachServiceHasOneProxyAndTheDefaultIsMirrored() {
        proxies.create(proxy("pxa", "jfrt,jfxr", false));
        // pxb also claims jfxr, which pxa held, and the next assertion finds pxa left with only
        // jfrt, so a service id moves to the proxy that claims it last.
        proxies.create(proxy("pxb", "jfxr", false));
        assertThat(proxies.getProxySetting("pxa", false).getServices()).isEqualTo("jfrt");
        // With false the password comes back null; with true the plain password is returned.
        assertThat(proxies.getProxySetting("pxa", false).getPassword()).isNull();
        assertThat(proxies.getProxySetting("pxa", true).getPassword()).isEqualTo("px-pass-pxa");
        // The stored config holds the host in readable form but not the plain password.
        assertThat(config.getConfigOptional("proxy.settings.all").orElseThrow().getConfig())
                .contains("pxa.example.com").doesNotContain("px-pass-pxa");
        // A second create with an existing key is refused even when its services differ, and an
        // update whose body key differs from the key being updated is a bad request.
        assertThatThrownBy(() -> proxies.create(proxy("pxa", "jfmc", false))).isInstanceOf(AlreadyExistsException.class);
        assertThatThrownBy(() -> proxies.update("pxa", proxy("pxz", "jfmc", false))).isInstanceOf(BadRequestException.class);

        proxies.create(proxy("pxc", null, true));
        // Once a platform default exists, every proxy reads back with null services, including pxa
        // and pxb, which had services before; the list comes back in key order.
        assertThat(proxies.getAllProxies(false)).extracting(ProxySetting::getKey, ProxySetting::isPlatformDefault, ProxySetting::getServices)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("pxa", false, null),
                        org.assertj.core.groups.Tuple.tuple("pxb", false, null),
                        org.assertj.core.groups.Tuple.tuple("pxc", true, null));
        assertThat(config.getConfigOptional("crowd.proxy.setting").orElseThrow().getConfig()).contains("pxc.example.com");

        // Making pxb the default clears the flag on pxc, so at most one proxy is the default, and
        // the Crowd mirror now names pxb's host.
        proxies.update("pxb", proxy("pxb", "jfrt", true));
        assertThat(proxies.getProxySetting("pxc", false).isPlatformDefault()).isFalse();
        assertThat(config.getConfigOptional("crowd.proxy.setting").orElseThrow().getConfig()).contains("pxb.example.com");

        // Deleting the default as well removes the crowd.proxy.setting entry entirely rather than
        // leaving it empty.
        proxies.delete(List.of("pxa", "pxb", "pxc"));
        assertThat(proxies.getProxyKeys()).isEmpty();
        assertThat(config.getConfigOptional("crowd.proxy.setting")).isEmpty();
    }
}

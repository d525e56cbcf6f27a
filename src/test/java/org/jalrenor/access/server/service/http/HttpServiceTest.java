/*
 * Tests how HttpServiceImpl, taken from the shared test server, picks the client address from
 * X-Forwarded-For headers and the remote address, and the sub-domain from an override base URL
 * header; the static helper builds each mock request the assertions pass in.
 */
package org.jalrenor.access.server.service.http;

import static org.assertj.core.api.Assertions.assertThat;

import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The client address and sub-domain the program reads from a request behind proxies.
 */
class HttpServiceTest {

    private final HttpServiceImpl http = AccessTestServer.bean(HttpServiceImpl.class);

    /**
     * Adds one X-Forwarded-For header per value, so a call with no values sends no such header and
     * a call with two values sends two header lines.
     */
    private static MockHttpServletRequest request(String remoteAddress, String... forwardedFor) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(remoteAddress);
        for (String value : forwardedFor) {
            request.addHeader("X-Forwarded-For", value);
        }
        return request;
    }

    @Test
    void theClientIsTheLastForwardedAddressThatIsNotThisMachine() {
        // The addresses before the last one are as the client sent them.
        assertThat(http.getRemoteAddress(request("10.9.9.9", "127.0.0.1, unknown, 203.0.113.7", "198.51.100.1")))
                .isEqualTo("198.51.100.1");
        assertThat(http.getRemoteAddress(request("10.9.9.9", "::1, 2001:db8::5"))).isEqualTo("2001:db8::5");
        // When every forwarded entry is this machine, the result falls back to the remote address.
        assertThat(http.getRemoteAddress(request("10.9.9.9", "127.0.0.1"))).isEqualTo("10.9.9.9");
        assertThat(http.getRemoteAddress(request("10.9.9.9"))).isEqualTo("10.9.9.9");
    }

    @Test
    void theSubdomainComesFromTheOverrideBaseUrl() {
        MockHttpServletRequest request = request("10.9.9.9");
        request.addHeader("X-JFrog-Override-Base-Url", "https://acme.example.io/ui");
        // The first label of the host is returned: acme from acme.example.io. Without the header
        // the result is empty.
        assertThat(http.getSubdomainFromBaseUrl(request)).isEqualTo("acme");
        assertThat(http.getSubdomainFromBaseUrl(request("10.9.9.9"))).isEmpty();
    }
}

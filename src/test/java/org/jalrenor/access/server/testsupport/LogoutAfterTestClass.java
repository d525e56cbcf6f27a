package org.jalrenor.access.server.testsupport;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Logs out whoever a test class logged in on the test thread, as the program's authentication filter does at the end
 * of a request, so the next class starts anonymous. Registered for every test class
 * ({@code META-INF/services}, {@code junit-platform.properties}).
 */
public class LogoutAfterTestClass implements AfterAllCallback {

    @Override
    public void afterAll(ExtensionContext extensionContext) {
        if (AccessTestServer.started()) {
            AccessTestServer.bean(AuthenticationService.class).logout();
        }
    }
}

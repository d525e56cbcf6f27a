package org.jalrenor.access.common;

public final class RestConstants {
    /**
     * Identifies this server as the client of outgoing requests.
     */
    public static final String JFROG_ACCESS_USER_AGENT = "access-server";

    private RestConstants() {
    }
}

package org.jalrenor.access.server.service.router;

/**
 * Calls the router over HTTP.
 */
public interface RouterHttpClient {

    /**
     * Returns once the router at the URL reports itself ready, retrying until then.
     */
    void routerReadinessWithRetries(String routerUrl);
}

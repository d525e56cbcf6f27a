/* Stand-in for the maker's HTTP client library (HttpClient 5): client builder for calls to another platform service. */
package org.jalrenor.client5.http;

/**
 * Requests name the target service in their User-Agent.
 */
public class ServiceHttpBuilder extends HttpBuilder {

    public enum JFrogService {
        ARTIFACTORY("artifactory");

        private final String service;

        JFrogService(String service) {
            this.service = service;
        }

        /**
         * The service's path segment behind the router, e.g. "artifactory".
         */
        public String getService() {
            return service;
        }
    }

    public ServiceHttpBuilder(JFrogService service) {
        this(service.getService());
    }

    public ServiceHttpBuilder(String serviceName) {
        userAgent("access-client (to " + serviceName + ")");
    }
}

package org.jalrenor.access.router.registration;

/**
 * A path the router forwards to the service: requests matching the pattern are routed, with the
 * rewrite prefix put in front of the forwarded path.
 */
public record RoutePath(String pathPattern, String rewritePrefix) {
}

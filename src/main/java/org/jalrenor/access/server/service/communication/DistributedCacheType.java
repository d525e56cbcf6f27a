package org.jalrenor.access.server.service.communication;

/**
 * The caches whose entries the cluster nodes look up and remove on each other.
 */
public enum DistributedCacheType {
    JFROG_CLIENT_LOGIN,
    JFROG_SAML_REQUEST_ID,
    SAML_REQUEST,
    OAUTH_REQUEST
}

package org.jalrenor.access.server.config.immutable;

/**
 * One integration template; internal and custom are boxed Booleans, unlike most flags in the tree.
 */
public interface ConfigIntegrationTemplate {
    String getId();
    String getName();
    String getRedirectUri();
    String getScope();
    Boolean getInternal();
    Boolean getCustom();
}

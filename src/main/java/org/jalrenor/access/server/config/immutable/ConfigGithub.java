package org.jalrenor.access.server.config.immutable;

/**
 * GitHub settings under the OIDC section, holding one int threshold.
 */
public interface ConfigGithub {
    int getPrThreshold();
}

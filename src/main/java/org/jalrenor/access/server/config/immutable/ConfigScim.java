package org.jalrenor.access.server.config.immutable;

/**
 * SCIM settings holding one flag about unsupported patch operations.
 */
public interface ConfigScim {
    boolean getFailOnUnsupportedPatchOperation();
}

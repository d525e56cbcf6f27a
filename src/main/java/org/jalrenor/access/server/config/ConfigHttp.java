/*
 * HTTP listener settings, a port and a TLS flag, with a diff against another instance.
 */
package org.jalrenor.access.server.config;

import org.apache.commons.lang3.builder.DiffResult;

public interface ConfigHttp {
    int getPort();
    boolean getTlsEnabled();
    DiffResult diff(ConfigHttp other);
}

/*
 * Runtime exception carrying only a message, for configuration judged outdated.
 */
package org.jalrenor.access.server.service.platformconfig;

public class OutdatedConfigurationException extends RuntimeException {
    public OutdatedConfigurationException(String error) {
        super(error);
    }
}

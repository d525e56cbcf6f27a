package org.jalrenor.access.server.config.mapping.federation;

import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.exception.AlreadyExistsException;

/**
 * Raised when a federation service id is mapped to more than one destination.
 */
public class MultipleDestinationException extends AlreadyExistsException {
    /**
     * Each service id with the set of destinations it maps to. It is stored and returned as given,
     * not copied.
     */
    private Map<String, Set<String>> serviceIdMapping;

    public MultipleDestinationException(String message, Map<String, Set<String>> serviceIdMapping) {
        super(message);
        this.serviceIdMapping = serviceIdMapping;
    }

    public Map<String, Set<String>> getServiceIdMapping() {
        return serviceIdMapping;
    }
}

package org.jalrenor.access.router.registration;

import java.util.List;

import org.jalrenor.access.common.ServiceId;

/**
 * What a service node tells the router when it registers: who it is, which endpoints it serves
 * and where its health is checked.
 */
public record RouterRegistrationData(ServiceId serviceId, String nodeId, List<LocalEndpoint> endpoints,
                                     Endpoint healthCheck) {
}

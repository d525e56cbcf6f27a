/*
 * Contract for listing worker event definitions. EVENT_LIST decides which event names exist and
 * the order in which they are loaded and returned.
 */
package org.jalrenor.access.server.service.worker;

import java.util.List;

public interface WorkerEventService {
    String SERVICE_NAME = "access";
    String EVENT_BEFORE_CREATE_TOKEN = "BEFORE_CREATE_TOKEN";
    String EVENT_BEFORE_REVOKE_TOKEN = "BEFORE_REVOKE_TOKEN";
    String EVENT_BEFORE_TOKEN_EXPIRY = "BEFORE_TOKEN_EXPIRY";

    List<String> EVENT_LIST = List.of(EVENT_BEFORE_CREATE_TOKEN, EVENT_BEFORE_REVOKE_TOKEN, EVENT_BEFORE_TOKEN_EXPIRY);


    List<WorkerEventDefinition> getEvents();
}

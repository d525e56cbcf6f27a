/*
 * Carries the time of the last successful Etcd ping; Lombok @Data generates its constructor and
 * getter.
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.Data;

@Data
public final class EtcdHealthyEvent {
    private final long lastSuccessfulPing;
}

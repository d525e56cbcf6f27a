/*
 * Empty marker event; EtcdReadinessState listens for it to mark Etcd stale.
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class EtcdStaleEvent {
}

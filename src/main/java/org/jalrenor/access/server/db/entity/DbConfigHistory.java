/*
 * Immutable history row for a named config: its payload and origin details. Its fields are not
 * validated.
 */
package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true, builderClassName = "Builder")
public class DbConfigHistory {
    long id;

    String configName;

    String originUser;

    String originUserIp;

    String loggedInPrincipal;

    String traceId;

    Long created;

    byte[] data;
}

/*
 * Immutable value record of one service node, made through the Lombok builder or by JSON
 * deserialization, with buildFrom copying any ServiceNode into a pre-filled builder after
 * BuilderUtils.castTo. getEndpoints overrides the generated getter so a node stored without
 * endpoints still returns a list.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.entity.BuilderUtils;

@Immutable
@Value
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = @JsonCreator)
public class ServiceNodeImpl implements ServiceNode {
    ServiceId serviceId;
    String nodeId;
    String routerId;
    String state;
    long created;
    long lastUpdated;
    String version;
    String revision;
    String ip;
    String availabilityZoneId;
    List<Endpoint> endpoints;

    public static Builder buildFrom(ServiceNode other) {
        return BuilderUtils.castTo(other, ServiceNodeImpl.class).toBuilder();
    }

    @Override
    public List<Endpoint> getEndpoints() {
        // A builder or JSON input that leaves endpoints unset stores null here; callers get an
        // immutable empty list instead, while a non-null list is returned as stored.
        if (endpoints == null) {
            return Collections.emptyList();
        }
        return endpoints;
    }
}

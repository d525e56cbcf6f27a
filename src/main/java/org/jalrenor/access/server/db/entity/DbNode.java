/*
 * Immutable record of a node that must belong to a service, also carrying token, version, revision
 * and creation time; both the builder and JSON creation go through the validating private
 * constructor.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.concurrent.Immutable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

@Value
@Builder(builderClassName = "Builder", toBuilder = true)
@Immutable
public class DbNode {
    String id;

    String serviceId;

    String tokenId;

    String version;

    String revision;

    Long created;

    @JsonCreator
    private DbNode(String id, String serviceId, String tokenId, String version, String revision, Long created) {
        // Rejects a blank node or service ID before any field is assigned; the other four fields
        // may stay null.
        validate(id, serviceId);
        this.id = id;
        this.serviceId = serviceId;
        this.tokenId = tokenId;
        this.version = version;
        this.revision = revision;
        this.created = created;
    }

    private void validate(String id, String serviceId) {
        ArgUtils.requireNonBlank(id, "node id is required");
        ArgUtils.requireNonBlank(serviceId, "service id is required");
    }
}

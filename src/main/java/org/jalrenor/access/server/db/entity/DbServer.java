/*
 * An immutable value entity for a server record: identity, timestamps, software version,
 * private-key and CA private-key fingerprints, and a last-heartbeat time. The Lombok builder's
 * build(), toBuilder() copies and Jackson deserialisation all pass through the private all-args
 * constructor, which validates every field before assigning it. An invalid instance therefore
 * cannot be created by any of these paths.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.concurrent.Immutable;

import lombok.Value;

import org.jalrenor.common.ArgUtils;

@Immutable
@Value
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class DbServer implements DbEntity {
    String id;
    long created;
    long modified;
    String uniqueName;
    String version;
    String privateKeyFingerprint;
    String caPrivateKeyFingerprint;
    long privateKeyLastModified;
    long lastHeartbeat;

    /**
     * The single constructor, shared by Jackson and the Lombok builder. Its parameters must stay
     * in field-declaration order because the builder passes them positionally.
     */
    @JsonCreator
    private DbServer(String id, long created, long modified, String uniqueName,
                     String version, String privateKeyFingerprint, String caPrivateKeyFingerprint,
                     long privateKeyLastModified, long lastHeartbeat) {
        // Validation runs before any field is assigned, so a failing check throws and no partial
        // object escapes.
        validate(id, created, modified, uniqueName, version, privateKeyFingerprint, caPrivateKeyFingerprint,
                privateKeyLastModified, lastHeartbeat);
        this.id = id;
        this.created = created;
        this.modified = modified;
        this.uniqueName = uniqueName;
        this.version = version;
        this.privateKeyFingerprint = privateKeyFingerprint;
        this.caPrivateKeyFingerprint = caPrivateKeyFingerprint;
        this.privateKeyLastModified = privateKeyLastModified;
        this.lastHeartbeat = lastHeartbeat;
    }

    private void validate(String id, long created, long modified, String uniqueName,
                          String version, String privateKeyFingerprint, String caPrivateKeyFingerprint,
                          long privateKeyLastModified, long lastHeartbeat) {
        ArgUtils.requireNonBlank(id, "Server ID is required");
        // created, modified and privateKeyLastModified are checked as positive, so a zero
        // timestamp such as a default 0 is rejected.
        ArgUtils.requirePositive(created, "created must be positive");
        ArgUtils.requirePositive(modified, "modified must be positive");
        ArgUtils.requireNonBlank(uniqueName, "Unique name is required");
        ArgUtils.requireNonBlank(version, "Version is required");
        ArgUtils.requireNonBlank(privateKeyFingerprint, "private key fingerprint is required");
        ArgUtils.requireNonBlank(caPrivateKeyFingerprint, "ca private key fingerprint is required");
        ArgUtils.requirePositive(privateKeyLastModified, "private key last modified must be positive");
        // lastHeartbeat is the one timestamp that only needs to be non-negative, so 0 is accepted
        // here while 0 for created fails.
        ArgUtils.requireNonNegative(lastHeartbeat, "last heartbeat must be non-negative");
    }
}

/*
 * Holds one server node record as an immutable Lombok value: ids, timestamps, version, key
 * fingerprints, last heartbeat and a numeric node id. The named constructor serves Jackson, and
 * the Lombok builder, which also backs toBuilder, serves code. The builder adds overloads that
 * take a PrivateKey and store only its fingerprint, computed by SecurityUtils, so no key is kept
 * in the built object. buildFrom copies an existing NodeServer into a builder so callers can
 * change fields, for example the heartbeat, and build a new instance.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.beans.ConstructorProperties;
import java.security.PrivateKey;

import lombok.Value;

import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.util.SecurityUtils;

/**
 * node is a server etc. instance
 */
@Value
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
public class NodeServerImpl implements NodeServer {
    private final String id;
    private final long created;
    private final long modified;
    private final String uniqueName;
    private final String version;
    private final String privateKeyFingerprint;
    private final String caPrivateKeyFingerprint;
    private final long privateKeyLastModified;
    private final long lastHeartbeat;
    private final int nodeId;

    /**
     * Together these annotations bind each named property to the parameter in the same position.
     * Reordering parameters without updating the name list would assign values to the wrong
     * fields.
     */
    @ConstructorProperties({"id", "created", "modified", "uniqueName", "version", "privateKeyFingerprint",
            "caPrivateKeyFingerprint", "privateKeyLastModified", "lastHeartbeat", "nodeId"})
    @JsonCreator
    private NodeServerImpl(final String id, final long created, final long modified, final String uniqueName,
            final String version, final String privateKeyFingerprint, final String caPrivateKeyFingerprint,
            final long privateKeyLastModified, final long lastHeartbeat, final int nodeId) {
        this.id = id;
        this.created = created;
        this.modified = modified;
        this.uniqueName = uniqueName;
        this.version = version;
        this.privateKeyFingerprint = privateKeyFingerprint;
        this.caPrivateKeyFingerprint = caPrivateKeyFingerprint;
        this.privateKeyLastModified = privateKeyLastModified;
        this.lastHeartbeat = lastHeartbeat;
        this.nodeId = nodeId;
    }

    @Override
    public String toString() {
        // Only the name and heartbeat are printed. For example, uniqueName "n1" and lastHeartbeat
        // 5 give "(name=n1, lastHeartBeat=5)".
        return String.format("(name=%s, lastHeartBeat=%s)", uniqueName, lastHeartbeat);
    }

    /**
     * build Builder from NodeServer (cast to NodeServerImpl if required).
     *
     * @param other source object
     * @return new builder
     */
    public static NodeServerImpl.Builder buildFrom(NodeServer other) {
        // need to cast to NodeServerImpl to apply `toBuilder()` method.
        return BuilderUtils.castTo(other, NodeServerImpl.class).toBuilder();
    }

    /**
     * Lombok fills this declared class with the builder fields and setters. The methods here refer
     * to those generated fields.
     */
    public static class Builder {

        /**
         * The key is used only to compute the fingerprint string, and only that string is stored
         * for build.
         */
        public Builder privateKeyFingerprint(PrivateKey privateKey) {
            this.privateKeyFingerprint = SecurityUtils.calcFingerprint(privateKey);
            return this;
        }

        /**
         * The argument is taken as an already computed fingerprint and stored as is.
         */
        public Builder privateKeyFingerprint(String privateKeyFingerprint) {
            this.privateKeyFingerprint = privateKeyFingerprint;
            return this;
        }

        /**
         * Works like the private-key overload, but for the CA key: only the computed fingerprint
         * is kept.
         */
        public Builder caPrivateKeyFingerprint(PrivateKey caPrivateKey) {
            this.caPrivateKeyFingerprint = SecurityUtils.calcFingerprint(caPrivateKey);
            return this;
        }

        public Builder caPrivateKeyFingerprint(String caPrivateKeyFingerprint) {
            this.caPrivateKeyFingerprint = caPrivateKeyFingerprint;
            return this;
        }
    }
}

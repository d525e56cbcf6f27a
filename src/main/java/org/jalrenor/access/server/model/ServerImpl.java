/*
 * Immutable value record of a server, made either through the Lombok builder or by JSON
 * deserialization through the private all-args constructor marked as the JSON creator. buildFrom
 * passes any Server through BuilderUtils.castTo and then opens a builder pre-filled with its
 * fields, so one field can be changed while the rest are copied. The builder adds overloads that
 * set each fingerprint either from a PrivateKey or from an already computed string.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.security.PrivateKey;

import javax.annotation.concurrent.Immutable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.util.SecurityUtils;

@Immutable
@Value
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = @JsonCreator)
public class ServerImpl implements Server {
    String id;
    long created;
    long modified;
    String uniqueName;
    String version;
    String privateKeyFingerprint;
    String caPrivateKeyFingerprint;
    long privateKeyLastModified;
    long lastHeartbeat;

    public static Builder buildFrom(Server other) {
        return BuilderUtils.castTo(other, ServerImpl.class).toBuilder();
    }

    public static class Builder {
        /**
         * Derives the fingerprint from the key with SecurityUtils.calcFingerprint and stores only
         * that string, so the key itself never becomes part of the record.
         */
        public Builder privateKeyFingerprint(PrivateKey privateKey) {
            privateKeyFingerprint = SecurityUtils.calcFingerprint(privateKey);
            return this;
        }

        /**
         * Declared explicitly because Lombok generates no builder setter for a name that the
         * Builder class already uses, so without it the plain String setter would not exist.
         */
        public Builder privateKeyFingerprint(String privateKeyFingerprint) {
            this.privateKeyFingerprint = privateKeyFingerprint;
            return this;
        }

        public Builder caPrivateKeyFingerprint(PrivateKey caPrivateKey) {
            caPrivateKeyFingerprint = SecurityUtils.calcFingerprint(caPrivateKey);
            return this;
        }

        public Builder caPrivateKeyFingerprint(String caPrivateKeyFingerprint) {
            this.caPrivateKeyFingerprint = caPrivateKeyFingerprint;
            return this;
        }
    }
}

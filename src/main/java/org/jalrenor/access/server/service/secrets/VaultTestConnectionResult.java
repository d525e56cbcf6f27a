/*
 * Holds the outcome of a vault connection test as an immutable value: a result category, a message
 * and an exception that may be null.
 */
package org.jalrenor.access.server.service.secrets;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class VaultTestConnectionResult {

    @Nullable
    Exception exception;
    String message;
    VaultTestConnectionResultEnum result;

    public enum VaultTestConnectionResultEnum {
        SUCCESS,
        CONNECTION_ERROR,
        AUTHENTICATION_ERROR,
        AUTHORIZATION_ERROR,
        BAD_REQUEST,
        UNEXPECTED_ERROR
    }

    /**
     * Only SUCCESS gives true, and a null result gives false.
     */
    public boolean isSuccess() {
        return result == VaultTestConnectionResultEnum.SUCCESS;
    }
}

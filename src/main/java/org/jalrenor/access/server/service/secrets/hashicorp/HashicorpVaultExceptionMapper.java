/*
 * Translates exceptions from Spring Vault template calls into this application's own error types.
 * HashicorpVaultConnection.get passes every secret-read failure through map, and testConnection
 * passes every failure of its capabilities probe through mapToTestConnectionResult. Both methods
 * test the exception's immediate cause first and the outer exception type second, so the order of
 * the branches decides which outcome wins when several could match.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import org.jalrenor.access.server.service.secrets.VaultException;
import org.jalrenor.access.server.service.secrets.VaultTestConnectionResult;
import org.springframework.http.HttpStatus;
import org.springframework.vault.authentication.VaultLoginException;
import org.springframework.web.client.HttpClientErrorException;

/**
 * This class is used to map exceptions thrown by the Vault Template to our own exceptions
 */
public class HashicorpVaultExceptionMapper {

    /**
     * Holds only static methods and keeps no state between calls.
     */
    private HashicorpVaultExceptionMapper() {
        // Don't instantiate utility class
    }

    /**
     * Will map Exception to the most relevant VaultException
     * @param e Exception on error
     * @return Mapped VaultException
     */
    public static VaultException map(Exception e) {
        // Only the immediate cause is inspected, so a Forbidden that is not wrapped by another
        // exception falls through to the generic branch.
        if (e.getCause() instanceof HttpClientErrorException.Forbidden) {
            return new VaultException.ForbiddenException(e);
        } else if (e instanceof VaultLoginException &&
                e.getCause() instanceof HttpClientErrorException.BadRequest) {
            // Requires both a login failure and a BadRequest cause; a login failure with any other
            // cause becomes the generic VaultException.
            return new VaultException.BadCredentialsException(e);
        } else {
            return new VaultException("Error occurred when reading secret", e);
        }
    }

    /**
     * Will map the received Exception to a VaultTestConnectionResult
     * @param e Exception
     * @return VaultTestConnectionResult
     */
    public static VaultTestConnectionResult mapToTestConnectionResult(Exception e) {
        // A Forbidden cause on the capabilities-self probe means the request reached the server
        // and was refused for the token, so it is reported as an authorization error and not as a
        // connection failure.
        if (e.getCause() instanceof HttpClientErrorException.Forbidden) {
            return VaultTestConnectionResult.builder()
                    .message(
                            "Authorization error occurred when requesting /sys/capabilities-self." +
                                    " Your connection details might be okay."
                    )
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.AUTHORIZATION_ERROR)
                    .exception(e)
                    .build();
        } else if (e instanceof VaultLoginException) {
            if (e.getCause() instanceof HttpClientErrorException.BadRequest) {
                return VaultTestConnectionResult.builder()
                        .message("Bad credentials.")
                        .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.AUTHENTICATION_ERROR)
                        .exception(e)
                        .build();
            }
            // Login failures without a BadRequest cause are told apart by their message text,
            // which is matched against the name of the client's network-access exception.
            if (e.getMessage().contains("ResourceAccessException")) {
                return VaultTestConnectionResult.builder()
                        .message("Connection error.")
                        .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.CONNECTION_ERROR)
                        .exception(e)
                        .build();
            }
            // Any other login failure is also reported as CONNECTION_ERROR; only its message
            // differs from the previous branch.
            return VaultTestConnectionResult.builder()
                    .message("HTTP error.")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.CONNECTION_ERROR)
                    .exception(e)
                    .build();
        } else if (e instanceof org.springframework.vault.VaultException ve &&
                ve.getCause() instanceof HttpClientErrorException.BadRequest br &&
                br.getStatusCode() == HttpStatus.BAD_REQUEST) {
            // Reached for a non-login Spring Vault exception whose cause is a BadRequest client
            // error; the extra comparison also requires the reported status to be exactly 400.
            return VaultTestConnectionResult.builder()
                    .message("The request is insufficient or malformed.")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.BAD_REQUEST)
                    .exception(e)
                    .build();
        } else {
            // Every remaining case lands here, and the original exception is attached so callers
            // can still inspect it.
            return VaultTestConnectionResult.builder()
                    .message("Unexpected error")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.UNEXPECTED_ERROR)
                    .exception(e)
                    .build();
        }
    }
}

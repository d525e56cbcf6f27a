package org.jalrenor.access.server.service.secrets;

/**
 * A secret could not be read from a vault.
 */
public class VaultException extends RuntimeException {

    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The secret URI names no configured vault or no readable secret path.
     */
    public static class BadSecretUriException extends VaultException {
        public BadSecretUriException(String message) {
            super(message);
        }
    }

    /**
     * The vault refused access to the secret.
     */
    public static class ForbiddenException extends VaultException {
        public ForbiddenException(Throwable cause) {
            super("Access to the secret is forbidden", cause);
        }
    }

    /**
     * The vault rejected the login credentials.
     */
    public static class BadCredentialsException extends VaultException {
        public BadCredentialsException(Throwable cause) {
            super("The vault rejected the credentials", cause);
        }
    }
}

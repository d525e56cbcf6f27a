/*
 * Contract for checking one key=value part of the authorization header.
 */
package org.jalrenor.access.server.security.authentication.aws;

public interface AwsAuthorizationPartValidator {
    void validate(String value);

    String getKey();
}

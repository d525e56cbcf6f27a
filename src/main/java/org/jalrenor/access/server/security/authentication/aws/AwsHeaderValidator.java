/*
 * The default validate accepts any value, so implementing only getHeaderName checks presence
 * alone.
 */
package org.jalrenor.access.server.security.authentication.aws;

public interface AwsHeaderValidator {

    default void validate(String headerValue) {
    }

    String getHeaderName();
}

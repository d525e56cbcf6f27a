/*
 * Checks the Credential part of the authorization header against a fixed scope pattern.
 */
package org.jalrenor.access.server.security.authentication.aws;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class AwsCredentialsAuthorizationPartValidator implements AwsAuthorizationPartValidator {
    /**
     * matches() needs the whole value: an uppercase alphanumeric id, eight digits, an optional
     * lowercase segment, then sts/aws4_request.
     */
    private final Pattern pattern = Pattern.compile("^[A-Z0-9]+/\\d{8}/([a-z0-9\\-]+/)?sts/aws4_request");

    @Override
    public void validate(String value) {
        if (!pattern.matcher(value).matches()) {
            throw new AwsHeaderValidationException("Invalid credentials");
        }
    }

    @Override
    public String getKey() {
        return "Credential";
    }
}

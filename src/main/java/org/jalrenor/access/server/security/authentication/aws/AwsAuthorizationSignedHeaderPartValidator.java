/*
 * Checks the SignedHeaders part of the authorization header against a character pattern.
 */
package org.jalrenor.access.server.security.authentication.aws;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AwsAuthorizationSignedHeaderPartValidator implements AwsAuthorizationPartValidator {
    /**
     * The whole value must be lowercase letters, digits, hyphens or semicolons: host;x-amz-date
     * passes, Host;x-amz-date fails.
     */
    private final Pattern pattern = Pattern.compile("[a-z0-9\\-;]+");

    @Override
    public void validate(String value) {
        if (!pattern.matcher(value).matches()) {
            log.debug("Could not verify SignedHeaders `{}`", value);
            throw new AwsHeaderValidationException("Invalid SignedHeaders");
        }
    }

    @Override
    public String getKey() {
        return "SignedHeaders";
    }

}

/*
 * Requires an x-amz-security-token header to be present, relying on the default validate, which
 * accepts any value.
 */
package org.jalrenor.access.server.security.authentication.aws;

import org.springframework.stereotype.Component;

@Component
public class AwsTokenHeaderValidator implements AwsHeaderValidator {
    @Override
    public String getHeaderName() {
        return "x-amz-security-token";
    }
}

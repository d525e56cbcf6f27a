/*
 * Error raised for a malformed or missing AWS request header, carrying only a message.
 */
package org.jalrenor.access.server.security.authentication.aws;

import org.jalrenor.access.server.service.auth.exception.AwsServiceException;

public class AwsHeaderValidationException extends AwsServiceException {
    public AwsHeaderValidationException(String msg) {
        super(msg);
    }
}

package org.jalrenor.access.server.service.auth.aws;

import org.jalrenor.access.server.service.auth.ProviderAuthenticationToken;

/**
 * An AWS assumed role: the credentials are the caller identity AWS STS returned for the request.
 */
public class AwsAssumedRoleAuthenticationToken extends ProviderAuthenticationToken {

    public AwsAssumedRoleAuthenticationToken(Object principal, Object callerIdentity) {
        super(principal, callerIdentity);
    }
}

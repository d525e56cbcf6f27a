package org.jalrenor.access.server.service.cloud.aws;

import org.jalrenor.access.model.TokenResponseModel;

/**
 * Links users to AWS IAM roles and exchanges a verified AWS identity for an access token.
 */
public interface AwsService {

    TokenResponseModel tokenExchange(String username, Long expiresIn, String description);

    void setUserIamRole(String username, String iamRole);

    String getUserIamRole(String username);

    boolean hasUserIamRole(String username);

    void removeUserIamRole(String username);
}

/*
 * Links users to AWS IAM roles, storing the role as the "awsIamRole" custom data entry of a user
 * through UsersService. It also issues access tokens for a named user. setUserIamRole refuses a
 * role already held by users other than the given one. The get, has and remove methods read, test
 * and delete that entry. tokenExchange fills a token request from this access server's id and
 * defaults, then maps the created token into a response with type "Bearer".
 */
package org.jalrenor.access.server.service.cloud.aws;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.server.service.user.FindUsersFilter;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class AwsServiceImpl implements AwsService {

    private final UsersService usersService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalTokenService tokenService;

    public AwsServiceImpl(UsersService usersService,
                          AccessNodeIdProvider accessNodeIdProvider,
                          InternalTokenService tokenService) {
        this.usersService = usersService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.tokenService = tokenService;
    }

    @Override
    public TokenResponseModel tokenExchange(String username, Long expiresIn, String description) {
        TokenRequestEntityModel tokenRequest = new TokenRequestEntityModel();
        tokenRequest.setIssuer(accessNodeIdProvider.getAccessServerId().getFormattedName());
        tokenRequest.setAudience("*@*");
        // Only null is replaced, with 3600; zero or negative values pass through unchanged.
        tokenRequest.setExpiresIn(expiresIn == null ? 3600 : expiresIn);
        tokenRequest.setScope("applied-permissions/user");
        tokenRequest.setUsername(new SubjectFQN(accessNodeIdProvider.getAccessServerId(),
                "users",
                username)
                .getFormattedName());
        tokenRequest.setRefreshable(false);
        tokenRequest.setDescription(StringUtils.isBlank(description) ?
                "Generated access token for Aws assumed role token exchange" : description);
        CreatedSignedToken signedToken = tokenService.createTokenInternal(tokenRequest.toTokenSpec(), true, true);

        return TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(signedToken, "Bearer");
    }

    @Override
    public void setUserIamRole(String username, String iamRole) {
        log.debug("Setting user `{}` iam arn role `{}`", username, iamRole);

        // Finds users whose awsIamRole custom data equals the requested role.
        List<User> existingAssignedUser = usersService.findUsersInternal(new FindUsersFilter(null, Map.of(
                "awsIamRole", iamRole
        ), true, null), false);
        // Throws only when holders exist and none of them is this username, compared
        // case-insensitively. Re-assigning a role held by "Bob" to "bob" passes.
        if (!CollectionUtils.isEmpty(existingAssignedUser) && existingAssignedUser.stream()
                .map(User::getUsername)
                .noneMatch(username::equalsIgnoreCase)) {
            log.debug("Iam role already assigned to existing users: {}", existingAssignedUser);
            throw new AlreadyExistsException("Iam role already assigned to someone else");
        }

        // Written only after the check above passes.
        usersService.createOrUpdateCustomDataAnonymous(username, "awsIamRole", iamRole, false, false);
    }

    @Override
    public String getUserIamRole(String username) {
        // The lookup's NotFoundException is logged at debug and replaced by one with a generic
        // message.
        try {
            return usersService.getUserCustomDataAnonymous(username, "awsIamRole");
        } catch (NotFoundException e) {
            log.debug("Could not find existing iam role for user `{}`", username, e);
            throw new NotFoundException("Could not find assigned iam role for user");
        }
    }

    @Override
    public boolean hasUserIamRole(String username) {
        return usersService.isUserCustomDataExists(username, "awsIamRole");
    }

    @Override
    public void removeUserIamRole(String username) {
        usersService.removeUserCustomDataAnonymous(username, "awsIamRole");
    }
}

/*
 * Authenticates a user from the caller identity of an AWS assumed role through Spring Security's
 * template flow. The assumed-role ARN in the credentials is turned into an IAM role ARN.
 * retrieveUser uses that ARN to find exactly one user with the role, and
 * additionalAuthenticationChecks compares it with the user's stored ARN. Custom pre-checks admit
 * only enabled, non-invited login users, and failures raised in this class surface as
 * AwsInternalAuthenticationException.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.authentication.UserAuthenticationMapper;
import org.jalrenor.access.server.service.auth.aws.AwsAssumedRoleAuthenticationToken;
import org.jalrenor.access.server.service.auth.exception.AwsInternalAuthenticationException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cloud.aws.GetCallerIdentityResult;
import org.jalrenor.access.server.service.user.FindUsersFilter;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

/**
 * Authenticates users by their AWS assumed role, based on {@link AbstractUserDetailsAuthenticationProvider}.
 */
@Slf4j
@Component
public class AwsAssumedRoleAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    private final UsersService usersService;
    private final UserAuthenticationMapper mapper;

    public AwsAssumedRoleAuthenticationProvider(UsersService usersService,
            UserCache userCache,
            UserAuthenticationMapper mapper) {
        this.usersService = usersService;
        this.mapper = mapper;
        this.setUserCache(userCache);
        // The custom pre-check replaces the default one, so only the enabled and invited states
        // are checked, not locked or expired accounts.
        this.setPreAuthenticationChecks(new PreAuthenticationCheck());
        // An empty post-check skips the default credential-expiry check.
        this.setPostAuthenticationChecks(toCheck -> {
        });
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        // A missing stored ARN, or one that differs from the role in the presented credentials,
        // is rejected here. Role names are compared ignoring case, as IAM does.
        String awsIamArn = ((LoginUser) userDetails).getAwsIamArn();
        // The ARN is derived again from the credentials here because a cached user can reach this
        // check without retrieveUser having run.
        if (awsIamArn == null
                || !awsIamArn.equalsIgnoreCase(extractIamArnRole((GetCallerIdentityResult) authentication.getCredentials()))) {
            log.debug("Failed to authenticate since assumed role does not match stored value");
            throw new AwsInternalAuthenticationException("Bad credentials");
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        try {
            // Extracting AWS assumed role from the awsCredentials
            UserDetails loadedUser = getUser((GetCallerIdentityResult) authentication.getCredentials());
            if (loadedUser == null) {
                throw new AwsInternalAuthenticationException(
                        "UserDetailsService returned null, which is an interface contract violation");
            }
            return loadedUser;
        } catch (Exception ex) {
            throw new AwsInternalAuthenticationException(ex.getMessage(), ex);
        }
    }

    private UserDetails getUser(GetCallerIdentityResult credentials) {
        String iamArnRole = extractIamArnRole(credentials);
        // The derived IAM role ARN is the value looked up under the awsIamRole custom data key.
        List<User> users = usersService.findUsersInternal(new FindUsersFilter(null, Map.of("awsIamRole",
                        iamArnRole), true, null),
                false);
        // A null list, no match and more than one match are all rejected. retrieveUser turns the
        // IllegalArgumentException into an authentication failure.
        if (users != null && users.size() == 1) {
            User user = users.get(0);

            return mapper.toLoginUser(user);
        } else {
            throw new IllegalArgumentException("Could not find a user with assume role key");
        }
    }

    @Nonnull
    private String extractIamArnRole(GetCallerIdentityResult credentials) {
        // Extracting the role from the credentials Arn.
        // An assumed role arn looks like arn:aws:sts::123456789012:assumed-role/my-role/session-name;
        // the last part (the session name) is removed.
        // The stored role is formatted as arn:aws:iam::123456789012:role/my-role.
        String arn = credentials.arn();
        // An ARN with no "/" makes lastIndexOf return -1, and substring then throws. Only the
        // standard and aws-us-gov partitions are mapped from sts to iam; any other partition keeps
        // its sts prefix.
        return arn.substring(0, arn.lastIndexOf("/"))
                .replaceFirst("^arn:aws-us-gov:sts::", "arn:aws-us-gov:iam::")
                .replaceFirst("^arn:aws:sts::", "arn:aws:iam::")
                .replaceFirst(":assumed-role/", ":role/");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return AwsAssumedRoleAuthenticationToken.class.equals(authentication);
    }

    private static class PreAuthenticationCheck implements UserDetailsChecker {
        @Override
        public void check(UserDetails toCheck) {
            // Details that are not a LoginUser pass without any check.
            if (toCheck instanceof LoginUser loginUser) {
                if (!toCheck.isEnabled()) {
                    log.debug("Failed to authenticate since user is not enabled");
                    throw new AwsInternalAuthenticationException("User is not enabled");
                }
                if (loginUser.isInvited()) {
                    log.debug("Failed to authenticate since user is invited");
                    throw new AwsInternalAuthenticationException("User is invited");
                }
            }
        }
    }
}

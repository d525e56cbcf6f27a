/*
 * Authenticates a user by API key through Spring Security's template flow. retrieveUser finds the
 * user by a short hash prefix of the key, the inherited cache and pre-checks run, and
 * additionalAuthenticationChecks then compares the full stored key. A configuration listener keeps
 * a disabled flag that rejects every attempt before the template runs. The result is rebuilt as an
 * API key token holding the login user and the presented key.
 */
package org.jalrenor.access.server.security.authentication.provider;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.authentication.UserAuthenticationMapper;
import org.jalrenor.access.server.service.auth.UsernameApiKeyAuthenticationToken;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.ldap.LdapUserService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.user.FindUsersFilter;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.security.crypto.JFrogBase58;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Authenticates users by their api key, based on {@link AbstractUserDetailsAuthenticationProvider}.
 */
@Slf4j
@Component
public class ApiKeyAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    private final LdapUserService ldapUserService;
    private final UsersService usersService;
    private final UserAuthenticationMapper mapper;
    /**
     * This flag is written by the configuration listener and read on every request, hence
     * volatile. It can be true only when multi-tenancy is off.
     */
    private volatile boolean apiKeyDisabled;

    public ApiKeyAuthenticationProvider(LdapUserService ldapUserService, UsersService usersService,
            UserAuthenticationMapper mapper, UserCache userCache, AccessInternalConfigurationService configurationService,
            MultiTenantService multiTenantService) {
        this.ldapUserService = ldapUserService;
        this.usersService = usersService;
        this.mapper = mapper;
        // With a user cache set, the inherited flow can reuse a cached user and skip retrieveUser.
        // If the checks fail on a cached entry, it reloads the user and checks again.
        this.setUserCache(userCache);
        // An empty post-check replaces the default one, so expired credentials are not rejected
        // once the key matches.
        this.setPostAuthenticationChecks(toCheck -> {
        });
        configurationService.registerAndExecute(AccessConfigurationKey.securityAuthenticationDisableApiKeyAuthentication,
                configurationDiff -> apiKeyDisabled = !multiTenantService.isEnabled() && configurationDiff.getNewConfiguration()
                        .getSecurity().getAuthentication().getDisableApiKeyAuthentication());
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Assert.isInstanceOf(UsernameApiKeyAuthenticationToken.class, authentication,
                "Only Api key Authentication Token is supported");
        // The flag is checked before the inherited flow, so a disabled setting rejects the request
        // without any user lookup.
        if (apiKeyDisabled) {
            log.debug("Authentication via api key is disabled");
            throw new ForbiddenException("Authentication via api key is disabled");
        }
        // super.authenticate runs the cache lookup, retrieveUser, the pre-checks and
        // additionalAuthenticationChecks, and it throws on any failure.
        Authentication authenticate = super.authenticate(authentication);
        // The principal is the LoginUser from retrieveUser or from the cache. The token built
        // below gets an empty authority list, not the user's authorities.
        LoginUser userDetails = (LoginUser) authenticate.getPrincipal();
        // Keep the original credentials on the returned token
        return new UsernameApiKeyAuthenticationToken(userDetails, authentication.getCredentials(), Collections.emptyList());
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {

        // When no username is given, the key alone identifies the user. When one is given, it must
        // match the stored username, ignoring case.
        if (authentication.getPrincipal() != null && !Objects.equals(authentication.getPrincipal(), "")) {
            // Check username only if passed
            if (!userDetails.getUsername().equalsIgnoreCase((String) authentication.getPrincipal())) {
                log.debug("Failed to authenticate since username is not matched");
                throw new BadCredentialsException("Username mismatch");
            }
        }
        // Invited users are rejected with InvitedException even if their key would match, because
        // this check runs first.
        if (((LoginUser) userDetails).isInvited()) {
            log.debug("Failed to authenticate since user is invited");
            throw new InvitedException("User was invited");
        }
        if (authentication.getCredentials() == null) {
            log.debug("Failed to authenticate since no credentials provided");
            throw new BadCredentialsException("Empty credentials");
        }
        String apiKey = ((LoginUser) userDetails).getApiKey();
        // A user with no stored key can never pass. Otherwise the presented credentials must equal
        // the stored key exactly.
        if (apiKey == null || !Objects.equals(authentication.getCredentials(), apiKey)) {
            log.debug("Failed to authenticate since password does not match stored value");
            throw new BadCredentialsException("Bad credentials");
        }
    }

    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        try {
            // The username argument is ignored here: the user is found from the key itself, and
            // the username is matched later in additionalAuthenticationChecks.
            LoginUser loadedUser = getUser((String) authentication.getCredentials());
            if (loadedUser == null) {
                throw new InternalAuthenticationServiceException(
                        "UserDetailsService returned null, which is an interface contract violation");
            }
            // An LDAP user may be refreshed here, before any check runs.
            return ldapUserService.refreshLdapUserIfNeeded(loadedUser);
        } catch (AuthenticationException ex) {
            // Authentication exceptions, such as the BadCredentialsException from getUser, pass
            // through unchanged so their type reaches the caller.
            throw ex;
        } catch (Exception ex) {
            // Any other failure surfaces as InternalAuthenticationServiceException.
            throw new InternalAuthenticationServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Get login user by the hash prefix of the api key.
     *
     * @param apiKey - apiKey
     * @return LoginUser
     */
    private LoginUser getUser(String apiKey) {
        MessageDigest digest = JFrogBase58.getSha256MessageDigest();
        digest.update(apiKey.getBytes());
        // Only the first six Base58 characters of the key's SHA-256 hash are used as the lookup
        // value, which is why the full key is compared separately later.
        Map<String, String> apiKeyCustomDatum = Map.of("apiKey_shash", JFrogBase58.encode(digest.digest()).substring(0, 6));
        List<User> users = usersService.findUsersInternal(new FindUsersFilter(null, apiKeyCustomDatum, true, null), false);
        // Both zero matches and several users sharing the same prefix are rejected.
        if (users == null || users.size() != 1) {
            throw new BadCredentialsException("Could not find a single user with api key");
        }
        return mapper.toLoginUser(users.get(0));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only the exact token class is accepted, not its subclasses.
        return UsernameApiKeyAuthenticationToken.class.equals(authentication);
    }
}

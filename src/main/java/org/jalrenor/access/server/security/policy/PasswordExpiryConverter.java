/*
 * Decides for a batch of users whether each one's password has expired under the current lock
 * policy configuration, returning a map from user to result. When admin passwords are configured
 * as non-expirable, users that CustomDataScopeResolver marks as admins are mapped to false.
 */
package org.jalrenor.access.server.security.policy;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.CustomDataScopeResolver;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.config.service.InternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordExpiryConverter {
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final CustomDataScopeResolver customDataScopeResolver;

    @Autowired
    public PasswordExpiryConverter(InternalConfigurationServicePool internalConfigurationServicePool,
                                   CustomDataScopeResolver customDataScopeResolver) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.customDataScopeResolver = customDataScopeResolver;
    }

    public Map<User, Boolean> isLocked(@Nonnull List<User> users) {
        InternalConfigurationService service = internalConfigurationServicePool.getInternalConfigurationService();
        ConfigUserLockPolicy userLockPolicy = ((AccessConfiguration) service.getConfiguration()).getSecurity().getUserLockPolicy();
        boolean isAccessAdminPasswordExpirable = userLockPolicy.getAdminPasswordExpirable();

        // When admin passwords may expire, every user is checked alike and the admin lookup is
        // skipped.
        if (isAccessAdminPasswordExpirable) {
            return users.stream().collect(Collectors.toMap(
                    Function.identity(),
                    user -> isPasswordExpired(userLockPolicy, user)));
        }

        // The resolver's map is updated in place and returned, so the result holds exactly the
        // users that map contains.
        Map<User, Boolean> isAccessAdmin = customDataScopeResolver.batchIsAccessAdmin(users);
        isAccessAdmin.forEach((user, accessAdmin) -> isAccessAdmin.put(user, !accessAdmin && isPasswordExpired(userLockPolicy, user)));

        return isAccessAdmin;
    }


    private boolean isPasswordExpired(ConfigUserLockPolicy userLockPolicy, User user) {
        int passwordExpiryDays = userLockPolicy.getPasswordExpiryDays();
        long passwordLastModifiedTimestamp = user.getPasswordLastModified();
        // Example: 90 expiry days add 7,776,000,000 ms to the last-modified timestamp.
        long passwordExpirationTimestamp = passwordLastModifiedTimestamp + TimeUnit.MILLISECONDS.convert(passwordExpiryDays, TimeUnit.DAYS);

        // A last-modified time of 0 always counts as expired, even when expiry days is 0 or less,
        // a setting that otherwise turns expiry off.
        return (passwordLastModifiedTimestamp == 0) || (passwordExpiryDays > 0 && passwordExpirationTimestamp < ClockUtils.epochMillis());
    }
}

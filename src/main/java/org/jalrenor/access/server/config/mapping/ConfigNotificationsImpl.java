/*
 * Holds notification settings as one nested password-expiry section; Lombok @Data supplies its
 * getter, equality and string form.
 */
package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import lombok.Data;

import org.jalrenor.access.server.config.immutable.ConfigNotifications;
import org.jalrenor.access.server.config.mutable.MutableConfigNotifications;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@Data
public final class ConfigNotificationsImpl
    extends ConfigImplBase<ConfigNotifications>
    implements MutableConfigNotifications
{
    /**
     * Final and created with this object, so the getter never returns null and binding fills it in
     * place.
     */
    @Nonnull
    private final ConfigNotificationPasswordExpiryImpl passwordExpiry = new ConfigNotificationPasswordExpiryImpl();
}

package org.jalrenor.access.server.service.cas;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.CasConfig;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.eventing.messagebus.Operation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens for {@link SecurityChanges} events and publishes user changes to CAS.
 *
 * <p>This path is guarded by {@link CasCondition} so it stays disabled
 * by default. When enabled, it filters for non-internal user mutations, builds
 * the SCIM payload, and dispatches to the outbox publisher.
 */
@Component
@Conditional(CasCondition.class)
@Slf4j
public class CasEventListener {

    /**
     * User fields that CAS propagates. Updates that touch none of these fields
     * (nor an {@code emailVerified} field) are skipped.
     */
    private static final Set<String> CAS_RELEVANT_FIELDS = Set.of(
            "username", "email", "firstName", "lastName", "status", "realm"
    );

    private static final String EMAIL_VERIFIED_KEY = "emailVerified";

    private final CasScimUserMapper scimUserMapper;
    /**
     * This is Optional so the listener can start without a CasPublisher bean. Each change is then
     * skipped with a warning.
     */
    private final Optional<CasPublisher> casPublisher;
    private final CasConfig casConfig;

    public CasEventListener(CasScimUserMapper scimUserMapper,
                            @Autowired(required = false) CasPublisher casPublisher,
                            SystemConfiguration systemConfiguration) {
        this.scimUserMapper = scimUserMapper;
        this.casPublisher = Optional.ofNullable(casPublisher);
        // The CAS config object is captured once, but the publish flag is read again for every
        // change.
        this.casConfig = systemConfiguration.getCasConfig();
    }

    /**
     * Listen for external security changes and publish user changes to CAS.
     */
    @EventListener(
            value = SecurityChanges.class,
            condition = "#securityChanges.internalOnly == false"
    )
    public void onSecurityChanges(SecurityChanges securityChanges) {
        // Each user change gets its own try. One failing change is logged and the rest are still
        // processed, and nothing is rethrown to the event publisher.
        for (SecurityChange change : securityChanges.getSecurityChangesList()) {
            if (change.getEntityType() != SecurityEntityType.users) {
                continue;
            }
            try {
                processUserChange(change);
            } catch (Exception e) {
                log.error("CAS: failed to process change for entityType={}, changeType={}",
                        change.getEntityType(), change.getChangeType(), e);
            }
        }
    }

    private void processUserChange(SecurityChange change) {
        // This flag is checked first, so a disabled outbox skips even the publisher lookup and the
        // diff filtering.
        if (!casConfig.isOutboxPublishEnabled()) {
            log.debug("CAS outbox publish disabled (access.cas.outbox.publish.enabled=false), skipping publish");
            return;
        }

        if (casPublisher.isEmpty()) {
            log.warn("CAS outbox enabled but CasPublisher bean is unavailable, skipping publish");
            return;
        }

        SecurityChangeType changeType = change.getChangeType();

        // Filter: for UPDATE, skip if no CAS-relevant field changed
        if (changeType == SecurityChangeType.update && !hasCasRelevantChanges(change)) {
            log.debug("CAS: skipping UPDATE, no CAS-relevant field changes");
            return;
        }

        // Resolve user object (for delete, it's in oldData; otherwise in data)
        User user = resolveUserForMapping(change);
        if (user == null) {
            log.warn("CAS: could not resolve user from SecurityChange, skipping");
            return;
        }

        // For DELETE, use change timestamp; for ADD/UPDATE, use user modified time
        long lastModifiedMillis = changeType == SecurityChangeType.delete
                ? change.getChangeTimestamp()
                : user.getModified();

        // The same timestamp goes into the SCIM payload and is also passed separately to publish.
        CasUserPayload payload = scimUserMapper.toScimOperation(user, changeType, lastModifiedMillis);
        Operation operation = toJfbusOperation(changeType);
        log.info("CAS: dispatching to outbox — user={}, operation={}",
                user.getUsername(), operation);
        casPublisher.get().publish(user.getUsername(), payload, operation, lastModifiedMillis, changeType.name());
    }

    /**
     * Check if the change includes at least one CAS-relevant field.
     *
     * <p>A diff counts when its field name is one of {@link #CAS_RELEVANT_FIELDS} or ends with
     * {@code emailVerified}.
     */
    private static boolean hasCasRelevantChanges(SecurityChange change) {
        List<DataDiff<?>> diffs = change.getDiffs();
        // A null diff list passes, but an empty list does not: anyMatch on no elements returns
        // false, so the update is skipped.
        if (diffs == null) {
            // No diff info → let it pass through to avoid missing real changes
            return true;
        }
        return diffs.stream().anyMatch(d -> {
            String fieldName = d.getFieldName();
            return CAS_RELEVANT_FIELDS.contains(fieldName)
                    || fieldName.endsWith(EMAIL_VERIFIED_KEY);
        });
    }

    /**
     * Extract the {@link User} from the change, accounting for deletes.
     *
     * <p>For {@link SecurityChangeType#delete}, the deleted user is in {@code oldData}.
     * For add/update, the user is in {@code data}.
     */
    private static User resolveUserForMapping(SecurityChange change) {
        if (change.getChangeType() == SecurityChangeType.delete) {
            // A pattern match on null or on a non-User object yields null, which the caller logs
            // and skips.
            return (change.getOldData() instanceof User u) ? u : null;
        }
        return (change.getData() instanceof User u) ? u : null;
    }

    /**
     * Map Access SecurityChangeType to jfbus Operation.
     *
     * Exhaustive switch — adding a new SecurityChangeType will cause a compile error here, forcing an explicit mapping decision.
     */
    static Operation toJfbusOperation(SecurityChangeType changeType) {
        return switch (changeType) {
            case add -> Operation.CREATE;
            case update -> Operation.UPDATE;
            case delete -> Operation.DELETE;
        };
    }

}

/*
 * Applies a batch of federation changes sent by another Access service. applyChangeOnServer checks
 * entitlement, caller scope and the JSON payload, then groups the changes by entity type. It drops
 * permission groups from senders below version 5.0.0, sorts the remaining groups, and hands them
 * one after another, on a single-thread scheduler, to the applier registered for each type.
 * Whatever an applier reports as applied is forwarded through FederationPublisher. Failures are
 * retried with exponential backoff, and each failure path records a failed sync metric.
 */
package org.jalrenor.access.server.service.communication.federation;

import com.github.zafarkhaja.semver.Version;

import java.security.Principal;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationInbound;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.communication.federation.applier.FederationEntityApplier;
import org.jalrenor.access.server.service.communication.federation.exception.EntityMissingDependenciesException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.JsonUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

@Slf4j
@Component
public class FederationApplier {

    private static final String SYNC_ACTION = "sync";
    public static final String FEDERATION = "federation";

    private final InternalConfigurationServicePool configurationService;
    /**
     * Each applier is keyed by its getType. Two appliers with the same type make Collectors.toMap
     * throw IllegalStateException when this bean is constructed.
     */
    private final Map<FederationEntityType, FederationEntityApplier> entityAppliers;
    private final AuthorizationService authorizationService;

    private final JsonUtils jsonMapper;
    private final LegacyLicenseService licenseService;
    /**
     * A shared single-thread scheduler, so groups are applied one at a time, including groups from
     * different batches.
     */
    private final Scheduler scheduler = Schedulers.single();
    private final AuthenticationService authenticationService;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final FederationPublisher federationPublisher;
    /**
     * Overwritten by every applyChangeOnServer call and read only by onError for its log message,
     * so it always reflects the latest batch's configuration.
     */
    private Duration backoff;

    @Autowired
    public FederationApplier(InternalConfigurationServicePool configurationService,
                             List<FederationEntityApplier> entityAppliers,
                             AuthorizationService authorizationService, ModelMappingHelper mappingHelper,
                             LegacyLicenseService licenseService,
                             AuthenticationService authenticationService,
                             JFConnectEntitlementsService jfConnectEntitlementsService,
                             FeatureAdoptionMetricsService featureAdoptionMetricsService,
                             FederationPublisher federationPublisher) {
        this.configurationService = configurationService;
        this.entityAppliers = entityAppliers.stream()
                .collect(Collectors.toMap(FederationEntityApplier::getType, Function.identity()));
        this.authorizationService = authorizationService;
        this.licenseService = licenseService;
        this.authenticationService = authenticationService;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.federationPublisher = federationPublisher;

        this.jsonMapper = mappingHelper.createTolerantJsonMapper();
    }

    /**
     * Returns as soon as the pipeline is subscribed; the changes are applied later on the
     * scheduler thread. The caller therefore cannot see success or failure from this method's
     * return.
     */
    public void applyChangeOnServer(String federationChangeJson, boolean doOverride) {

        // Checked first, so an unlicensed server records a failed sync metric and returns without
        // parsing the payload.
        if (!isFederationLicensed()) {
            log.warn("Cannot handle server event. No federation license/entitlement");
            sendFailedSyncMetrics();
            return;
        }

        authorizationService.assertLoggedInHasAnyScope(List.of("internal-federation"));

        // Rejects null, empty and whitespace-only payloads.
        if (StringUtils.isBlank(federationChangeJson)) {
            log.warn("Federation changes received as empty object");
            sendFailedSyncMetrics();
            return;
        }

        FederationChanges federationChanges;
        try {
            // Parse failures go to onIncomingError, which records the metric and logs. Nothing is
            // rethrown to the caller.
            federationChanges = jsonMapper.readValue(federationChangeJson, FederationChanges.class);
        } catch (Exception e) {
            onIncomingError(e);
            return;
        }

        // A payload that parses but has no changes list is rejected here. An empty list passes,
        // and the pipeline then emits nothing.
        if (federationChanges.getChanges() == null) {
            log.warn("No Federation changes received.");
            sendFailedSyncMetrics();
            return;
        }

        AccessInternalConfigurationService internalConfigurationService = configurationService.getInternalConfigurationService();
        ConfigFederationInbound inboundConfig = internalConfigurationService.getConfiguration().getFederation().getInbound();

        // This is the maximum delay between retries; the minimum is getTimeoutMillis below. For
        // example, a 1000 ms timeout, a 5000 ms maximum and 3 retries give delays of roughly 1 s,
        // 2 s and 4 s, each randomly jittered and capped at 5 s.
        backoff = Duration.ofMillis(inboundConfig.getBackoffMaxDelayMillis());
        // Captured on the request thread because processType runs on the scheduler thread, whose
        // MDC would otherwise lack this trace id.
        String traceId = MDC.get("uber-trace-id");

        String incomingAccessServiceId = getIncomingAccessServiceId();
        log.info("Applying {} federation changes from {}", federationChanges.getChanges().size(), incomingAccessServiceId);
        if (log.isDebugEnabled()) {
            log.debug("Federation changes entityType and changeType: {}", federationChanges.getChanges().stream()
                    .map(c -> Pair.of(c.getEntityType(), c.getChangeType())).toList());
            log.debug("Change: {}", federationChanges.getChanges());
        }
        // The groupBy prefetch equals the number of changes, so every group can be buffered while
        // sort waits for all groups to complete. A retry resubscribes to this whole source, so a
        // failure in any group restarts from the first group and reapplies groups that had already
        // succeeded.
        Flux.fromIterable(federationChanges.getChanges())
                .log("flux.incoming", Level.FINE)
                //this will split the changes into groups by FederationEntityType key
                .groupBy(FederationChange::getEntityType, federationChanges.getChanges().size())
                .filter(grp -> isValidChange(grp.key(), federationChanges.getAccessVersion()))
                //order the categories
                .sort(Comparator.comparing(grp -> grp.key().getOrder()))
                //the executed changed logic will run asynchronously, but sequentially according
                //to the ordering from the sort above
                .publishOn(scheduler)
                .flatMap(Flux::collectList)
                .doOnNext(changed -> this.processType(changed, traceId, incomingAccessServiceId, doOverride))
                //any exception coming from the doOnNext block above is retried with backoff,
                //and once the retries are exhausted it is handled in the doOnError below
                .retryWhen(Retry.backoff(inboundConfig.getNumberOfRetries(), Duration.ZERO)
                        .minBackoff(Duration.ofMillis(inboundConfig.getTimeoutMillis()))
                        .maxBackoff(backoff)
                        .doBeforeRetry(this::onError))
                .doOnError(this::onIncomingError)
                .subscribe();
    }

    /**
     * Records a failed "sync" adoption metric for federation; this class only ever passes false
     * here.
     */
    private void sendFailedSyncMetrics() {
        featureAdoptionMetricsService.trackMetricIncrease(
                "adoption",
                FEDERATION,
                SYNC_ACTION,
                false,
                Collections.emptyMap());
    }

    private String getIncomingAccessServiceId() {
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        // The logged-in principal must be a TokenPrincipal, or this cast throws
        // ClassCastException. Its token issuer identifies the sending service.
        TokenPrincipal tokenPrincipal = (TokenPrincipal) loggedInPrincipal;
        return tokenPrincipal.getAccessToken().getIssuer();
    }

    /**
     * Validates if a change should be accepted.
     * Currently, we only enable Federation of the permission change, for Access version >= 5.0.0
     * This check enables such validation
     *
     * @param type change entity type
     * @return if the change should be accepted or not
     */
    private boolean isValidChange(FederationEntityType type, String accessVersion) {

        // For example, any non-permissions group is valid regardless of version. A permissions
        // group is valid only with a non-blank version that isAllowedVersion accepts, so a null or
        // blank version rejects it.
        boolean isValid =
                //no change with the permissions type should be enabled for access version < 5.0.0
                !Objects.equals(type, FederationEntityType.permissions) ||
                //if the version is empty, we disable the permissions federation
                Optional.ofNullable(accessVersion)
                                .filter(s -> !s.isBlank())
                                .map(this::isAllowedVersion)
                                .orElse(false);

        if (log.isDebugEnabled()) {
            log.debug("change type {} is {}", type.getConfigName(), (isValid ? "valid" : "invalid"));
        }

        return isValid;
    }

    private boolean isAllowedVersion(String v) {
        try {
            // Trim the version to remove pre-release suffixes (e.g. <VERSION>.someSuffix_someSuffix)
            String trimmedPreReleaseSuffix = Version.valueOf(v).getNormalVersion();
            // For example, "5.1.0-rc.1" normalizes to "5.1.0" and passes, while "4.9.2" fails.
            // Because the normal version is compared, "5.0.0-beta" counts as 5.0.0 and also
            // passes.
            return Version.valueOf(trimmedPreReleaseSuffix).greaterThanOrEqualTo(Version.valueOf("5.0.0"));
        } catch (Exception e) {
            log.debug("Could not parse access version: {}, IGNORING", v);
            // Accept the change for unrecognized version format
            return true;
        }
    }

    /**
     * Called before each retry attempt. An IllegalStateException is logged without a stack trace
     * and other failures with one. Each attempt adds a failed sync metric, so one batch can record
     * several failures.
     */
    private void onError(Retry.RetrySignal context) {
        if (context.failure() instanceof IllegalStateException) {
            log.info("An exception of type {} occurred, sleeping {} millis and retrying...",
                    context.failure().getClass().getSimpleName(), backoff.toMillis());
        } else {
            log.info("Unexpected exception occurred, sleeping {} millis and retrying...", backoff.toMillis(),
                    context.failure());
        }

        sendFailedSyncMetrics();
        log.debug("", context.failure());
    }

    /**
     * Terminal handler, reached for parse failures and after the retries run out.
     */
    private void onIncomingError(Throwable exception) {

        sendFailedSyncMetrics();
        String errorMsg = "Could not apply entity/entities changes";
        // When retries run out, Reactor signals a retry-exhausted exception whose cause is the
        // last failure. A missing-dependency failure is therefore logged at warn level rather than
        // error.
        if (exception.getCause() instanceof EntityMissingDependenciesException) {
            log.warn(errorMsg, exception);
        } else {
            log.error(errorMsg, exception);
        }
    }

    private void processType(List<FederationChange> changed, String traceId, String incomingAccessServiceId, boolean doOverride) {
        // Restores the request's trace id on the scheduler thread so that log lines from the
        // appliers carry it.
        MDC.put("uber-trace-id", traceId);
        // Each list comes from one group, so all its elements share one entity type and any
        // element yields it. groupBy never emits empty groups, so a type is always found.
        changed
                .stream()
                .map(FederationChange::getEntityType)
                .findAny()
                .filter(type -> {
                    if (!entityAppliers.containsKey(type)) {
                        log.warn("Unsupported entity type {}. Skipping", type.getConfigName());
                        log.debug("Unsupported entity type {}. Skipping. Available providers: {}",
                                type.getConfigName(), entityAppliers
                                        .keySet()
                                        .stream()
                                        .map(FederationEntityType::getConfigName)
                                        .collect(Collectors.joining(", ")));
                        return false;
                    }

                    return true;
                })
                .ifPresent(type -> {
                    // The applier returns the changes it actually applied, and only those are
                    // forwarded.
                    List<FederationChange> appliedChanged = entityAppliers
                            .get(type)
                            .apply(changed, incomingAccessServiceId, doOverride);

                    federationPublisher.forward(appliedChanged);
                });
    }

    /**
     * The entitlement service decides whenever it gives an answer; a null answer falls back to the
     * enterprise-plus license check.
     */
    private boolean isFederationLicensed() {
        Boolean isEntitled = jfConnectEntitlementsService.isEntitled("access_federation");
        if (isEntitled != null) {
            return isEntitled;
        }
        return licenseService.isEnterprisePlus();
    }
}

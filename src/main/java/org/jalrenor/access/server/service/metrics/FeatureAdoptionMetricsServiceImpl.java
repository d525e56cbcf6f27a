package org.jalrenor.access.server.service.metrics;

import jakarta.annotation.Nonnull;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.metrics.model.TrackingSchema;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sends feature adoption samples to the metrics provider, tagged with the tenant id when one is
 * present. Every tracking failure is logged at info and swallowed, so callers never see an
 * exception.
 */
@Slf4j
@Service
public class FeatureAdoptionMetricsServiceImpl implements FeatureAdoptionMetricsService {

    private final FeatureAdoptionService featureAdoptionService;
    private final FeatureAdoptionProvider featureAdoptionMetricsProvider;
    private final MultiTenantService multiTenantService;

    /**
     * The qualifier selects which FeatureAdoptionProvider bean is injected.
     */
    public FeatureAdoptionMetricsServiceImpl(FeatureAdoptionServiceImpl featureAdoptionService, @Qualifier("featureAdoptionMetricsProvider") FeatureAdoptionProvider featureAdoptionMetricsProvider, MultiTenantService multiTenantService) {
        this.featureAdoptionService = featureAdoptionService;
        this.featureAdoptionMetricsProvider = featureAdoptionMetricsProvider;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Handle the tracking the metric based on TrackFeatureAdoption
     *
     * @param domain           the domain of the feature
     * @param feature          the feature that is being tracked
     * @param action           the action wanting to be tracked
     * @param success          bool if action was a success.
     * @param labels           the optional additional labels
     */
    @Override
    public void trackMetricIncrease(String domain, String feature, String action, boolean success, Map<String, String> labels) {
        try {
            log.debug("Going to call trackIncrease for Access feature adoption ");
            // An increase always counts by exactly 1.0.
            var trackingSample = createTrackingSchema(domain, feature, action, 1.0, success, labels);
            featureAdoptionMetricsProvider.trackIncrease(trackingSample);
        } catch (Exception e) {
            log.info("Unable to track feature {} adoption for action {}", feature, action, e);
        }
    }

    /**
     * Handle the tracking the metric based on TrackFeatureAdoption
     *
     * @param domain           the domain of the feature
     * @param feature          the feature that is being tracked
     * @param action           the action wanting to be tracked
     * @param value  the value of average to be tracked
     * @param success          bool if action was a success.
     * @param labels           the optional additional labels
     */  @Override
    public void trackMetricAverage(String domain, String feature, String action, double value, boolean success, Map<String, String> labels) {
        try {
            log.debug("Going to call trackAverage for Access feature adoption ");
            var trackingSample = createTrackingSchema(domain, feature, action, value, success, labels);
            featureAdoptionMetricsProvider.trackAverage(trackingSample);
        } catch (Exception e) {
            log.info("Unable to track feature {} for action {}", feature, action, e);
        }
    }

    /**
     * Handle the tracking the metric based on TrackFeatureAdoption
     *
     * @param feature          the feature that is being tracked
     * @param action           the action wanting to be tracked
     * @param success          bool if the action was a success.
     * @param labels           the optional additional labels
     */
    @Override
    public void trackMetricIncreaseWithFeatureAdoption(String feature, String action, boolean success, Map<String, String> labels) {
        // trackMetricIncrease swallows its own errors, so the adoption service call below always
        // runs.
        trackMetricIncrease(FeatureAdoptionConstant.DOMAIN_ADOPTION, feature, action, success, labels);
        try {
            this.featureAdoptionService.trackAdoption(feature, action, success, labels);
        } catch (Exception e) {
            log.info("Unable to call feature {} adoption framework for action {}", feature, action, e);
        }
    }

    /**
     * Handle the tracking the metric based on TrackFeatureAdoption
     *
     * @param feature          the feature that is being tracked
     * @param action           the action wanting to be tracked
     * @param success          bool if the action was a success.
     * @param labels           the optional additional labels
     */
    @Override
    public void trackMetricDecreaseWithFeatureAdoption(String feature, String action, boolean success, Map<String, String> labels) {
        // The decrease and the adoption service call share one try, so a failed decrease skips
        // trackAdoption.
        try {
            log.debug("Going to call trackDecrease for Access feature adoption ");
            var trackingSample = createTrackingSchema(FeatureAdoptionConstant.DOMAIN_ADOPTION, feature, action, 1.0, success, labels);
            featureAdoptionMetricsProvider.trackDecrease(trackingSample);
            this.featureAdoptionService.trackAdoption(feature, action, success, labels);
        } catch (Exception e) {
            log.info("Unable to track feature {} adoption for action {}", feature, action, e);
        }
    }

    /**
     * Creates a TrackingSchema with the given parameters and adds the tenant ID to the labels.
     *
     * @param domain  The domain associated with the tracking schema.
     * @param feature The feature name.
     * @param action  The action associated with the feature.
     * @param value   The value of the tracking schema.
     * @param success Indicates whether the action was successful.
     * @param labels  Additional labels for the tracking schema.
     * @return A TrackingSchema object with the specified parameters.
     * @throws InvalidKeyException If the feature or action is blank.
     */
    @Nonnull
    private TrackingSchema createTrackingSchema(String domain, String feature, String action, double value, boolean success, Map<String, String> labels) throws InvalidKeyException {
        assertValidFeatureAndAction(feature, action);
        // The labels are copied into a mutable map because callers may pass immutable ones, such
        // as the constant maps. The labels must not be null.
        var sampleLabels = new HashMap<>(labels);
        var tenantContext = this.multiTenantService.getOptionalTenantContext();
        // The tenant id is added only when a tenant context exists, and it overwrites any caller
        // label named "tenantid".
        tenantContext.ifPresent(context -> sampleLabels.put("tenantid", context.getId()));
        return new TrackingSchema(feature, domain, action, value, success, sampleLabels);
    }

    private static void assertValidFeatureAndAction(String feature, String action) throws InvalidKeyException {
        // Blank means null, empty or whitespace only, so " " is rejected.
        if ( StringUtils.isBlank(feature) || StringUtils.isBlank(action) ) {
            throw new InvalidKeyException(String.format("Cannot track feature adoption metric with empty feature or action (feature [%s], action [%s])",feature,action));
        }
    }
}

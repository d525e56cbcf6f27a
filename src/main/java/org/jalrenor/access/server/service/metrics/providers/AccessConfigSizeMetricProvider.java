/*
 * Reports the size of the current access configuration as one BYTES metric by serializing it to
 * JSON with Jackson and counting the bytes. collect returns an empty list when multi-tenancy is on
 * but no tenant context is loaded. Otherwise it reads the configuration from the configuration
 * service pool and measures it. The provider declares itself continuous, with a 60-second refresh
 * and a last-updated time of 0.
 */
package org.jalrenor.access.server.service.metrics.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

/**
 * Provides metrics for the size of the access configuration
 */
@Slf4j
@Component
public class AccessConfigSizeMetricProvider implements MetricProvider {

    private static final String JFAC_CONFIG_SIZE = "jfac_config_size";
    private static final String ACCESS_CONFIG_FILE_SIZE_METRICS_PROVIDER = "Access Config Size Metrics Provider";
    /**
     * Sixty seconds expressed in milliseconds, that is 60000.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(60);
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final MultiTenantService multiTenantService;

    public AccessConfigSizeMetricProvider(InternalConfigurationServicePool internalConfigurationServicePool,
                                          MultiTenantService multiTenantService) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public String getName() {
        return JFAC_CONFIG_SIZE;
    }

    @Override
    public String getDescription() {
        return ACCESS_CONFIG_FILE_SIZE_METRICS_PROVIDER;
    }

    @Override
    public long getRefreshIntervalMillis() {
        return REFRESH_INTERVAL_MILLIS;
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Returns an empty list rather than a zero-size metric, so nothing is reported for that
        // run.
        if (multiTenantService.isTenantContextUnavailableWhenMTEnabled()) {
            log.debug("Tenant context is unavailable when multi-tenant is enabled. " +
                    "Skipping AccessConfigSizeMetricProvider collection");
            return metrics;
        }
        AccessConfiguration accessConfiguration = internalConfigurationServicePool
                .getInternalConfigurationService().getConfiguration();
        // A serialization failure yields 0 here, so a reported size of 0 can mean the
        // configuration could not be written as JSON.
        int configurationSize = getConfigurationSize(accessConfiguration);
        // No labels are attached; the description and the byte count are the only values passed
        // per call.
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "",
                Metric.MetricType.BYTES, "Size of access configuration", configurationSize);

        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Returns 0 on every call.
        return 0;
    }

    /**
     * Catches only JsonProcessingException, logs it at error level with the stack trace and
     * substitutes 0; other exceptions propagate out of collect.
     */
    private int getConfigurationSize(AccessConfiguration accessConfiguration) {
        int configurationSize;
        try {
            configurationSize = getByteSize(accessConfiguration);
        } catch (JsonProcessingException e) {
            log.error("Failed to calculate the size of the access configuration", e);
            return 0;
        }
        return configurationSize;
    }

    /**
     * A new ObjectMapper with default settings is built per call. writeValueAsBytes encodes as
     * UTF-8, so the result is the UTF-8 byte length of the JSON: a configuration serializing to
     * {"a":1} gives 7.
     */
    private int getByteSize(AccessConfiguration accessConfiguration) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsBytes(accessConfiguration).length;

    }
}

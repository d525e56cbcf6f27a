/*
 * Holds inbound federation settings as a mutable config bean whose fields start null and are
 * filled through checking setters. The numeric setters pass values through ConfigArgUtils checks,
 * tagged with keys built from FIELD_NAME_PREFIX. The list setters accept interface-typed lists,
 * require the concrete Impl types and store immutable copies. None of the getters returns null: a
 * missing scalar gets a fixed default, and a missing list becomes an empty ImmutableList.
 * helperServiceIdMappingAsMap reads the mappings through that getter and groups them into a map
 * from each from-value to its set of to-values.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationInbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServiceIdMapping;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationInbound;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationPermissionResourceRename;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.DiffAtomic;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Overriding getter/setter for advanced logic.
 */
@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigFederationInboundImpl extends ConfigImplBase<ConfigFederationInbound> implements MutableConfigFederationInbound {

    /**
     * Builds config keys as ConfigFederationImpl's prefix followed by "inbound.", for example that
     * prefix plus "inbound.number-of-retries" in setNumberOfRetries.
     */
    public static final String FIELD_NAME_PREFIX = ConfigFederationImpl.FIELD_NAME_PREFIX + "inbound.";

    /**
     * Stays null until setServiceIdMapping receives a non-null list; both null and an empty list
     * read back as an empty list.
     */
    @DiffAtomic
    private ImmutableList<ConfigFederationServiceIdMappingImpl> serviceIdMapping;
    private Integer numberOfRetries;
    private Integer exponentialBackoffMultiplier;
    private Integer backoffMaxDelayMillis;
    private Integer timeoutMillis;
    private Boolean forwardPropagation;
    private Boolean allowPartialEntitySync;
    @DiffAtomic
    private ImmutableList<ConfigFederationPermissionResourceRenameImpl> permissionsResourceRename;

    @Override
    public int getTimeoutMillis() {
        // An unset timeout becomes 1000 ms.
        return Optional.ofNullable(timeoutMillis).orElse(1000);
    }

    @Override
    public int getExponentialBackoffMultiplier() {
        return Optional.ofNullable(exponentialBackoffMultiplier).orElse(2);
    }

    @Override
    public int getNumberOfRetries() {
        // Unset means 10 retries; the other unset backoff values are a multiplier of 2 and a
        // maximum delay of 30000 ms.
        return Optional.ofNullable(numberOfRetries).orElse(10);
    }

    @Override
    public int getBackoffMaxDelayMillis() {
        return Optional.ofNullable(backoffMaxDelayMillis)
                .orElse(30000);
    }

    @Override
    public ImmutableList<ConfigFederationServiceIdMappingImpl> getServiceIdMapping() {
        // Returns an empty list instead of null when no mapping was set, so
        // helperServiceIdMappingAsMap can stream it without a null check.
        return Optional.ofNullable(serviceIdMapping).map(ImmutableList::copyOf).orElseGet(ImmutableList::of);
    }

    @Override
    public ImmutableList<ConfigFederationPermissionResourceRenameImpl> getPermissionsResourceRename() {
        return Optional.ofNullable(permissionsResourceRename).map(ImmutableList::copyOf).orElseGet(ImmutableList::of);
    }

    @Override
    public boolean getForwardPropagation() {
        // Both boolean flags default to false. Their setters take primitive booleans, so once set
        // they cannot go back to null.
        return Optional.ofNullable(forwardPropagation).orElse(false);
    }

    @Override
    public boolean getAllowPartialEntitySync() {
        return Optional.ofNullable(allowPartialEntitySync).orElse(false);
    }

    @Override
    public void setServiceIdMapping(List<? extends MutableConfigFederationServiceIdMapping> serviceIdMapping) {
        // A null argument resets the field to unset. Otherwise the list returned by requireType is
        // copied into an ImmutableList, which throws NullPointerException on null elements.
        this.serviceIdMapping = serviceIdMapping == null ? null : ImmutableList.copyOf(validateServiceIdMapping(serviceIdMapping));
    }

    public void setPermissionsResourceRename(List<? extends MutableConfigFederationPermissionResourceRename> permissionsResourceRename) {
        // Follows the same pattern as setServiceIdMapping, using the permissions-resource-rename
        // key.
        this.permissionsResourceRename = permissionsResourceRename == null ? null :
                ImmutableList.copyOf(ConfigArgUtils.requireType(permissionsResourceRename, ConfigFederationPermissionResourceRenameImpl.class,
                        FIELD_NAME_PREFIX + "permissions-resource-rename"));
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        // Retries and the backoff multiplier go through requirePositive, while the timeout and
        // maximum delay below use requireNonNegative.
        this.numberOfRetries = ConfigArgUtils.requirePositive(numberOfRetries, FIELD_NAME_PREFIX + "number-of-retries");
    }

    public void setExponentialBackoffMultiplier(Integer exponentialBackoffMultiplier) {
        this.exponentialBackoffMultiplier = ConfigArgUtils.requirePositive(exponentialBackoffMultiplier, FIELD_NAME_PREFIX + "exponential-backoff-multiplier");
    }

    public void setTimeoutMillis(Integer timeoutMillis) {
        this.timeoutMillis = ConfigArgUtils.requireNonNegative(timeoutMillis, FIELD_NAME_PREFIX + "timeout-millis");
    }

    public void setBackoffMaxDelayMillis(Integer backoffMaxDelayMillis) {
        this.backoffMaxDelayMillis = ConfigArgUtils.requireNonNegative(backoffMaxDelayMillis, FIELD_NAME_PREFIX + "backoff-max-delay-millis");
    }

    public void setForwardPropagation(boolean forwardPropagation) {
        this.forwardPropagation = forwardPropagation;
    }

    public void setAllowPartialEntitySync(boolean allowPartialEntitySync) {
        this.allowPartialEntitySync = allowPartialEntitySync;
    }

    private List<ConfigFederationServiceIdMappingImpl> validateServiceIdMapping(List<? extends MutableConfigFederationServiceIdMapping> serviceIdMappings) {
        // requireType returns the list typed to the concrete ConfigFederationServiceIdMappingImpl
        // class, which is what the field stores.
        return ConfigArgUtils.requireType(serviceIdMappings,
                ConfigFederationServiceIdMappingImpl.class, FIELD_NAME_PREFIX + "service-id-mapping");
    }

    @Override
    public Map<String, Set<String>> helperServiceIdMappingAsMap() {
        return asMap(getServiceIdMapping());
    }

    @SuppressWarnings({"java:S1612", "Convert2MethodRef"})
    private Map<String, Set<String>> asMap(List<ConfigFederationServiceIdMappingImpl> serviceIdMapping) {
        // Groups entries by getFrom and collects each group's getTo values into a set. For
        // example, a→x, a→y, a→x, b→z gives {a=[x, y], b=[z]}, so duplicates collapse. A null
        // from-value makes groupingBy throw NullPointerException.
        return serviceIdMapping.stream()
                .collect(Collectors.groupingBy(
                        ConfigFederationServiceIdMapping::getFrom,
                        Collectors.mapping(x -> x.getTo(), Collectors.toSet())));
    }
}

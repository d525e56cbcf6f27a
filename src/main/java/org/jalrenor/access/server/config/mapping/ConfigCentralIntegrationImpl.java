/*
 * Holds the central-integration settings in nullable boxed fields. The getters substitute defaults
 * for anything never set: disabled, an empty list, 10000 ms for both timeouts and 3 retries.
 * Setters store their values as given, except setIntegrations, which checks the element type and
 * keeps an immutable copy. Lombok generates equality, a builder and both constructors, and
 * @GenerateDiffFunction marks the class for diff generation.
 */
package org.jalrenor.access.server.config.mapping;

import com.google.common.collect.ImmutableList;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.config.immutable.ConfigCentralIntegration;
import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;
import org.jalrenor.access.server.config.mutable.MutableConfigCentralIntegration;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ConfigCentralIntegrationImpl extends ConfigImplBase<ConfigCentralIntegration>
        implements MutableConfigCentralIntegration {
    /**
     * Null means unset, and the getters below turn null into the defaults. The builder or the
     * all-args constructor can leave any of these fields null.
     */
    Integer centralRequestRetries;
    Integer centralRequestSocketTimeoutMs;
    Integer centralRequestConnectTimeoutMs;
    private Boolean enabled;
    /**
     * Lombok's builder ignores this initializer, so a built instance can hold null here;
     * getIntegrations covers that case.
     */
    List<ConfigCentralIntegrationItemImpl> integrations = new ArrayList<>();

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(false);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    @NotNull
    public List<ConfigCentralIntegrationItemImpl> getIntegrations() {
        // When the field is null this returns a fresh empty ArrayList on each call, so anything
        // added to it is lost.
        return Optional.ofNullable(integrations).orElse(new ArrayList<>());
    }

    public void setIntegrations(List<? extends ConfigCentralIntegrationItem> integrations) {
        // A null argument becomes List.of(). Either way the stored list is unmodifiable
        // afterwards, so adding to the result of getIntegrations throws
        // UnsupportedOperationException.
        this.integrations = integrations == null ? List.of() :
                ImmutableList.copyOf(ConfigArgUtils.requireType(integrations, ConfigCentralIntegrationItemImpl.class,
                        "integrations"));
    }

    @Override
    public int getCentralRequestConnectTimeoutMs() {
        return Optional.ofNullable(centralRequestConnectTimeoutMs).orElse(10000);
    }

    /**
     * Any int is stored without a range check, so even 0 replaces the 10000 default.
     */
    public void setCentralRequestConnectTimeoutMs(int centralRequestConnectTimeoutMs) {
        this.centralRequestConnectTimeoutMs = centralRequestConnectTimeoutMs;
    }

    @Override
    public int getCentralRequestSocketTimeoutMs() {
        return Optional.ofNullable(centralRequestSocketTimeoutMs).orElse(10000);
    }

    public void setCentralRequestSocketTimeoutMs(int centralRequestSocketTimeoutMs) {
        this.centralRequestSocketTimeoutMs = centralRequestSocketTimeoutMs;
    }

    @Override
    public int getCentralRequestRetries() {
        return Optional.ofNullable(centralRequestRetries).orElse(3);
    }

    public void setCentralRequestRetries(int centralRequestRetries) {
        this.centralRequestRetries = centralRequestRetries;
    }
}

/*
 * Holds three optional settings: an interval in seconds, a staleness age in seconds and a list of
 * excluded service types. Each field stays null until its setter runs, and while it is null the
 * getter substitutes a default. Lombok's equals and hashCode compare the raw fields, so an unset
 * field and one set to its default value are not equal even though their getters agree.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigStaleAdminRevoke;
import org.jalrenor.access.server.config.mutable.MutableConfigStaleAdminRevoke;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigStaleAdminRevokeImpl extends ConfigImplBase<ConfigStaleAdminRevoke> implements MutableConfigStaleAdminRevoke {

    private Integer intervalSeconds;
    private Integer considerStaleSeconds;
    private List<String> excludedServiceTypes;
    private static final String defaultExcludedServiceType = "jfmc";

    @Override
    public Integer getIntervalSeconds() {
        // When unset this falls back to one hour, which TimeUnit turns into 3600 seconds before
        // the cast to int.
        return Optional.ofNullable(intervalSeconds).orElse(((int) TimeUnit.HOURS.toSeconds(1)));
    }

    @Override
    public Integer getConsiderStaleSeconds() {
        // When unset this falls back to seven days, 7 × 86400 = 604800 seconds, which fits easily
        // in an int.
        return Optional.ofNullable(considerStaleSeconds).orElse(((int) TimeUnit.DAYS.toSeconds(7)));
    }

    @Override
    public List<String> getExcludedServiceTypes() {
        return Optional.ofNullable(excludedServiceTypes).orElse(List.of(defaultExcludedServiceType));
    }

    public void setIntervalSeconds(Integer seconds) {
        this.intervalSeconds = seconds;
    }

    public void setConsiderStaleSeconds(Integer seconds) {
        this.considerStaleSeconds = seconds;
    }

    public void setExcludedServiceTypes(List<String> excludedServiceTypes) {
        // Each entry is lowercased and then duplicates are dropped, keeping the first-seen order,
        // so ["JFMC", "jfmc", "Web"] is stored as ["jfmc", "web"]. Every element must be non-null
        // because toLowerCase is called on it, and the stored list is unmodifiable. A null list
        // stays null, so the getter goes back to its default.
        this.excludedServiceTypes = excludedServiceTypes == null ? null :
                excludedServiceTypes.stream().map(String::toLowerCase).distinct().toList();
    }
}

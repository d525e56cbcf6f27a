/*
 * Holds the minimum Go, Java and Node.js client versions for project ML role actions, plus a flag
 * that excludes them for all versions. Each field stays null until a setter writes it, and the
 * getters resolve null to the fallbacks "7.115.0", "7.136.0" and "7.125.0". Version setters check
 * the strict numeric format first.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientProjectMlRoleActionsRequiredVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientProjectMlRoleActionsRequiredVersions;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigClientProjectMlRoleActionsRequiredVersionsImpl
        extends ConfigImplBase<ConfigClientProjectMlRoleActionsRequiredVersions>
        implements MutableConfigClientProjectMlRoleActionsRequiredVersions {

    /**
     * Each of the three parts is 0 or a number without leading zeros, and the anchors forbid extra
     * text: "7.125.0" matches, while "v7.125.0" fails.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)$");

    private Boolean excludeForAllVersions;
    private String go;
    private String java;
    private String nodejs;


    @Override
    public boolean getExcludeForAllVersions() {
        return Optional.ofNullable(excludeForAllVersions).orElse(false);
    }

    @Override
    public String getGo() {
        // The fallback applies only while go is null.
        return Optional.ofNullable(go).orElse("7.115.0");
    }

    @Override
    public String getJava() {
        return Optional.ofNullable(java).orElse("7.136.0");
    }

    @Override
    public String getNodejs() {
        return Optional.ofNullable(nodejs).orElse("7.125.0");
    }


    /**
     * The flag is stored without any check, and a null argument makes the getter report false
     * again.
     */
    public void setExcludeForAllVersions(Boolean exclusionFlag) {
        excludeForAllVersions = exclusionFlag;
    }

    public void setGo(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        go = version;
    }

    public void setJava(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        java = version;
    }

    public void setNodejs(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        nodejs = version;
    }
}

/*
 * Holds the minimum Go, Java and Node.js client versions for project application admin roles,
 * along with a flag that excludes them for all versions. Fields start null, and each getter
 * returns its stored value or a fixed fallback, such as "7.104.0" for Go. Setters pass versions
 * through ConfigArgUtils.requireSatisfies before assigning them.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientProjectApplicationAdminRolesRequiredVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientProjectApplicationAdminRolesRequiredVersions;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl
        extends ConfigImplBase<ConfigClientProjectApplicationAdminRolesRequiredVersions>
        implements MutableConfigClientProjectApplicationAdminRolesRequiredVersions {

    /**
     * Accepts exactly major.minor.patch with no leading zeros: "7.136.0" matches, while "7.136"
     * and "7.036.0" do not.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)$");

    private Boolean excludeForAllVersions;
    private String go;
    private String java;
    private String nodejs;


    @Override
    public boolean getExcludeForAllVersions() {
        // A null flag reads as false, whether it was never set or was set to null.
        return Optional.ofNullable(excludeForAllVersions).orElse(false);
    }

    @Override
    public String getGo() {
        return Optional.ofNullable(go).orElse("7.104.0");
    }

    @Override
    public String getJava() {
        return Optional.ofNullable(java).orElse("7.136.0");
    }

    @Override
    public String getNodejs() {
        return Optional.ofNullable(nodejs).orElse("7.122.0");
    }


    /**
     * There is no check here, so passing null restores the false default.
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

/*
 * Holds the minimum Go, Java and Node.js client versions for project destination roles, and a flag
 * that excludes them for all versions. Values stay null until set, and the getters turn null into
 * the fallbacks "7.98.0", "7.134.0" and "7.120.0". Each version setter runs the format check
 * before writing the field.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientProjectDestinationRolesRequiredVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientProjectDestinationRolesRequiredVersions;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigClientProjectDestinationRolesRequiredVersionsImpl
        extends ConfigImplBase<ConfigClientProjectDestinationRolesRequiredVersions>
        implements MutableConfigClientProjectDestinationRolesRequiredVersions {

    /**
     * Matches numeric major.minor.patch only. Zero is allowed as a part but not as a leading
     * digit, so "7.0.0" passes and "7.00.0" fails.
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
        return Optional.ofNullable(go).orElse("7.98.0");
    }

    @Override
    public String getJava() {
        return Optional.ofNullable(java).orElse("7.134.0");
    }

    @Override
    public String getNodejs() {
        return Optional.ofNullable(nodejs).orElse("7.120.0");
    }

    /**
     * The flag is boxed so that null can mean unset, and getExcludeForAllVersions maps that null
     * to false.
     */
    public void setExcludeForAllVersions(Boolean exclusionFlag) {
        this.excludeForAllVersions = exclusionFlag;
    }

    /**
     * The predicate and the value go to requireSatisfies first, and the field is assigned only
     * after that call returns.
     */
    public void setGo(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        this.go = version;
    }

    public void setJava(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        this.java = version;
    }

    public void setNodejs(String version) {
        ConfigArgUtils.requireSatisfies(x -> SEMVER_PATTERN.matcher(x).matches(), version,
                "version must be <major>.<minor>.<patch>");
        this.nodejs = version;
    }
}

/*
 * Holds the minimum Go, Java and Node.js client versions for app trust policy role actions, plus a
 * flag that excludes them for all versions. Unset fields stay null, and each getter substitutes
 * its fallback, so a null field means "use the default". The version setters reject anything that
 * is not a strict three-part number before storing it.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Setter;

import org.jalrenor.access.server.config.immutable.ConfigClientProjectAppTrustPolicyRolesRequiredVersions;
import org.jalrenor.access.server.config.mutable.MutableConfigClientProjectAppTrustPolicyActionsRequiredVersions;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
@Setter
public class ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl
        extends ConfigImplBase<ConfigClientProjectAppTrustPolicyRolesRequiredVersions>
        implements MutableConfigClientProjectAppTrustPolicyActionsRequiredVersions {

    /**
     * Three dot-separated numbers with no leading zeros and nothing else: "7.153.4" passes, while
     * "07.1.0", "7.1" and "7.1.0-beta" all fail.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)$");
    private static final String MIN_GO_CLIENT_VERSION = "7.197.0";
    private static final String MIN_JAVA_CLIENT_VERSION = "7.153.4";
    private static final String MIN_NODEJS_CLIENT_VERSION = "7.188.0";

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
        return Optional.ofNullable(go).orElse(MIN_GO_CLIENT_VERSION);
    }

    @Override
    public String getJava() {
        return Optional.ofNullable(java).orElse(MIN_JAVA_CLIENT_VERSION);
    }

    @Override
    public String getNodejs() {
        return Optional.ofNullable(nodejs).orElse(MIN_NODEJS_CLIENT_VERSION);
    }

    public void setGo(String version) {
        validateSemver(version);
        this.go = version;
    }

    public void setJava(String version) {
        validateSemver(version);
        this.java = version;
    }

    public void setNodejs(String version) {
        validateSemver(version);
        this.nodejs = version;
    }

    /**
     * A null version makes Pattern.matcher throw NullPointerException, so these setters cannot put
     * a version field back to null.
     */
    private void validateSemver(String version) {
        if (!SEMVER_PATTERN.matcher(version).matches())
            throw new IllegalArgumentException("version must be <major>.<minor>.<patch>");
    }
}

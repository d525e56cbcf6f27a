/*
 * Lists environment versions in ascending order, each carrying the logback converters that bring a
 * configuration up to it. Declaration order matters: current() picks the last constant and
 * allVersions() returns all constants in that order. A static block checks at class load that
 * version strings are distinct, that each constant name is "v" plus its version, and that every
 * version but v4 has at least one converter. fromVersionString maps a stored string back to its
 * constant through EnumUtils.
 */
package org.jalrenor.access.server.home.migration;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.server.home.migration.v10.LogbackConverterAddRequestOutLogger;
import org.jalrenor.access.server.home.migration.v11.LogbackConverterModifyRollingPolicyForMetricsAppender;
import org.jalrenor.access.server.home.migration.v12.LogbackConverterAddTenantId;
import org.jalrenor.access.server.home.migration.v13.LogbackConverterFixRequestOutLogger;
import org.jalrenor.access.server.home.migration.v14.LogbackConverterAddThreadDumpLogger;
import org.jalrenor.access.server.home.migration.v5.LogsVarPathLogbackXmlConverter;
import org.jalrenor.access.server.home.migration.v6.LogbackConverterAddFlywayLogger;
import org.jalrenor.access.server.home.migration.v6.LogbackConverterAddMatrixAppender;
import org.jalrenor.access.server.home.migration.v6.LogbackConverterAddMetricsEventAppender;
import org.jalrenor.access.server.home.migration.v6.LogbackConverterAddUsageMetricsAppender;
import org.jalrenor.access.server.home.migration.v6.LogbackConverterAddVaultAuditLogger;
import org.jalrenor.access.server.home.migration.v7.LogbackConverterModifyIntervalForUsageMetricsAppender;
import org.jalrenor.access.server.home.migration.v8.LogbackConverterAddLoginAuditLogger;
import org.jalrenor.access.server.home.migration.v9.LogbackConverterModifyTraceIdLength;
import org.jalrenor.access.util.EnumUtils;

/**
 * V4 is the first version (with no conversions).
 * For each new version, the name of the enum should be the same as the version string prefixed with "v";
 * and the conversions should be added either as an additional class.
 */
@SuppressWarnings({"unused"})
public enum EnvironmentVersion implements MigratableConfigVersion {

    // The baseline, and the only constant allowed to have no converters.
    v4("4"),

    v5("5", new LogsVarPathLogbackXmlConverter()),
    v6("6",
            new LogbackConverterAddVaultAuditLogger(),
            new LogbackConverterAddMatrixAppender(),
            new LogbackConverterAddMetricsEventAppender(),
            new LogbackConverterAddUsageMetricsAppender(),
            new LogbackConverterAddFlywayLogger()
    ),
    v7("7",
            new LogbackConverterAddLoginAuditLogger()
    ),
    v8("8",
            new LogbackConverterModifyIntervalForUsageMetricsAppender()
    ),
    v9("9",
            new LogbackConverterModifyTraceIdLength()
    ),
    v10("10",
            new LogbackConverterAddRequestOutLogger()
    ),
    v11("11",
            new LogbackConverterModifyRollingPolicyForMetricsAppender()
    ),
    v12("12",
            new LogbackConverterAddTenantId()
    ),

    v13("13",
            new LogbackConverterFixRequestOutLogger()
    ),

    v14("14",
            new LogbackConverterAddThreadDumpLogger()
    ),
    ;

    // Also returned by toString, so printing a version gives "12" rather than "v12".
    private final String version;
    // Converters for the step into this version, kept in constructor argument order.
    private final List<EnvironmentConverter> converters;

    static {
        // Runs after all constants are built, so a broken rule fails class initialization.
        EnumUtils.assertDistinctValues(values(), EnvironmentVersion::getVersionString);
        // For example, a constant with version "15" must be named v15.
        EnumUtils.assertNamingConvention(values(), v -> "v" + v.version, "enum value name must start with a 'v' and match its assigned version value");
        EnumUtils.assertRuleApplies(values(), "conversions required", envVersion ->
                        envVersion == v4 || !envVersion.converters.isEmpty(),
                "An environment version must have conversions defined (except the first version).");
    }

    EnvironmentVersion(@Nonnull String version, EnvironmentConverter... converters) {
        this.version = Objects.requireNonNull(version, "version is required");
        // Copied into an unmodifiable list so callers of getConverters cannot change it.
        this.converters = Collections.unmodifiableList(Lists.newArrayList(converters));
    }

    public List<EnvironmentConverter> getConverters() {
        return converters;
    }

    @Override
    public String getVersionString() {
        return version;
    }

    @Override
    public List<MigratableConfigVersion> allVersions() {
        return Arrays.asList(values());
    }

    @Override
    public String toString() {
        return version;
    }

    /**
     * @see EnumUtils#fromValue
     */
    public static EnvironmentVersion fromVersionString(String version) {
        // Compares against getVersionString, so "9" resolves to v9.
        return EnumUtils.fromValue(values(), version, EnvironmentVersion::getVersionString);
    }

    /**
     * The current (= latest) environment version.
     *
     * @return EnvironmentVersion
     */
    public static EnvironmentVersion current() {
        EnvironmentVersion[] versions = EnvironmentVersion.values();
        // New versions must be appended at the end, or this returns an older version.
        return versions[versions.length - 1];
    }
}

/*
 * Holds the server name of an Access home in its versioned properties file, read and written
 * through the helpers of AccessPropertiesBase. The nested AccessPropsMigratableConfig reads a
 * version key from the file and resolves it against AccessPropertiesVersion. The constants of that
 * enum run oldest to newest and list the converters that lead to each one.
 */
package org.jalrenor.access.server.home;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.properties.EditablePropertiesConfig;
import org.jalrenor.access.migration.api.properties.RemovePropertyConverter;
import org.jalrenor.access.util.EnumUtils;

public class AccessProperties extends AccessPropertiesBase {

    private static final String SERVER_NAME = "access.server.name";
    static final String PROP_ACCESS_PROPERTIES_VERSION = ".access.properties.version";

    public AccessProperties(@Nonnull AccessHome accessHome) {
        super(new AccessPropsMigratableConfig(accessHome.getAccessPropertiesFile()));
    }

    @Nonnull
    public Optional<String> getServerName() {
        return getProperty(SERVER_NAME);
    }

    public void setServerName(@Nonnull String name) {
        // Null throws NullPointerException with the given message; an empty or blank name is
        // stored as is.
        setProperty(SERVER_NAME, Objects.requireNonNull(name, "name is required"));
    }

    protected enum AccessPropertiesVersion implements MigratableConfigVersion {
        /**
         * The first version of the access.properties file.
         */
        v1("1"),
        /**
         * Removed the "access.server.version" property.
         */
        v2("2", new RemovePropertyConverter("access.server.version"));

        private final String version;
        private final List<MigratableConfigConverter<? extends EditablePropertiesConfig>> converters;

        static {
            // Checks at class initialization, over every constant, that version strings are
            // distinct and that each name equals "v" plus its version, e.g. v2 for "2".
            EnumUtils.assertDistinctValues(AccessPropertiesVersion.values(),
                    AccessPropertiesVersion::getVersionString);
            EnumUtils.assertNamingConvention(AccessPropertiesVersion.values(),
                    value -> "v" + value.version,
                    "enum value name must start with a 'v' and match its assigned version value");
            // v2 meets this rule through its single RemovePropertyConverter for
            // access.server.version; only v1 may have an empty converter list.
            EnumUtils.assertRuleApplies(AccessPropertiesVersion.values(),
                    "conversions required",
                    v -> v == v1 || !v.converters.isEmpty(),
                    "An version must have conversions defined (except for the first version)."
            );
        }

        @SafeVarargs
        AccessPropertiesVersion(@Nonnull String version, MigratableConfigConverter<? extends EditablePropertiesConfig>... converters) {
            this.version = Objects.requireNonNull(version, "version is required");
            // The varargs array is copied into a list; for v1 it is empty.
            this.converters = Lists.newArrayList(converters);
        }

        public List<? extends MigratableConfigConverter> getConverters() {
            return converters;
        }

        @Override
        public String getVersionString() {
            return version;
        }

        public static AccessPropertiesVersion fromVersionString(String versionString) {
            return EnumUtils.fromValue(AccessPropertiesVersion.values(), versionString,
                    AccessPropertiesVersion::getVersionString);
        }

        public List<MigratableConfigVersion> allVersions() {
            return Arrays.asList(AccessPropertiesVersion.values());
        }

        /**
         * Latest version must be the last one in the enum declaration!
         */
        public static AccessPropertiesVersion current() {
            final AccessPropertiesVersion[] values = AccessPropertiesVersion.values();
            // Returns the constant declared last, v2 here, since values() follows declaration
            // order; a v3 added after v2 would become current.
            return values[values.length - 1];
        }
    }

    protected static class AccessPropsMigratableConfig extends EditablePropertiesConfig {

        protected AccessPropsMigratableConfig(File configFile) {
            super(configFile);
        }

        @Nonnull
        public MigratableConfigVersion getConfigVersion() {
            // If the version key is absent, the file is taken to be v1, the format before any
            // conversion.
            String versionString = getProperty(getVersionPropertyName());
            if (versionString != null) {
                return AccessPropertiesVersion.fromVersionString(versionString);
            } else {
                return AccessPropertiesVersion.v1;
            }
        }

        protected String getVersionPropertyName() {
            // Returns this file's PROP_ACCESS_PROPERTIES_VERSION; a subclass may override it to
            // read the version under another key.
            return PROP_ACCESS_PROPERTIES_VERSION;
        }
    }

}

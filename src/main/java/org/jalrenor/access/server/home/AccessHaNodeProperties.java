/*
 * Reads and writes the HA node settings of an Access home through the editable, versioned
 * properties file that the home names, and exposes the context URL as a typed accessor.
 * AccessPropsMigratableConfig wraps that file and reports its format version by reading a
 * dedicated version key. It maps that key onto the AccessHaNodePropertiesVersion enum, whose
 * constants are ordered oldest to newest and carry the converters for reaching each version.
 * Callers go through the load, save and property helpers inherited from AccessPropertiesBase.
 */
package org.jalrenor.access.server.home;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.properties.EditablePropertiesConfig;
import org.jalrenor.access.util.EnumUtils;
import org.jalrenor.common.ArgUtils;

public class AccessHaNodeProperties extends AccessPropertiesBase {
    private static final String CONTEXT_URL = "access.context.url";
    public static final String GRPC_SERVER_PORT = "access.grpc.server.port";
    static final String PROP_ACCESS_PROPERTIES_VERSION = ".access.ha.node.properties.version";
    public static final String DEFAULT_CONTEXT_URL = "https://localhost:8340";

    public AccessHaNodeProperties(@Nonnull AccessHome accessHome) {
        super(new AccessPropsMigratableConfig(accessHome.getAccessHaNodePropertiesFile()));
    }

    @Nonnull
    public Optional<String> getContextUrl() {
        return getProperty(CONTEXT_URL).map(this::trimTrailingSlash);
    }

    private String trimTrailingSlash(String string) {
        return string.endsWith("/") ? string.substring(0, string.length() - 1) : string;
    }

    public void setContextUrl(@Nonnull String contextUrl) {
        // The key literal equals CONTEXT_URL, so getContextUrl reads back what is written here.
        setProperty("access.context.url", ArgUtils.requireNonBlank(contextUrl, "contextUrl is required"));
    }

    protected enum AccessHaNodePropertiesVersion implements MigratableConfigVersion {
        /**
         * The first version of the ha-node.properties file.
         */
        v1("1");

        private final String version;
        private final List<MigratableConfigConverter<? extends EditablePropertiesConfig>> converters;

        static {
            // Runs once the constants exist and checks three rules over all of them. Version
            // strings must be distinct, each name must be "v" plus its version (v1 for "1"), and
            // every constant after v1 must define at least one converter.
            EnumUtils.assertDistinctValues(AccessHaNodePropertiesVersion.values(),
                    AccessHaNodePropertiesVersion::getVersionString);
            EnumUtils.assertNamingConvention(AccessHaNodePropertiesVersion.values(),
                    value -> "v" + value.version,
                    "enum value name must start with a 'v' and match its assigned version value");
            EnumUtils.assertRuleApplies(AccessHaNodePropertiesVersion.values(),
                    "conversions required",
                    v -> v == AccessHaNodePropertiesVersion.v1 || !v.converters.isEmpty(),
                    "An version must have conversions defined (except for the first version)."
            );
        }

        @SafeVarargs
        AccessHaNodePropertiesVersion(@Nonnull String version, MigratableConfigConverter<? extends EditablePropertiesConfig>... converters) {
            this.version = ArgUtils.requireNonNull(version, "version is required");
            // Copies the varargs array into a list; v1 passes none, so its list is empty.
            this.converters = Lists.newArrayList(converters);
        }

        public List<? extends MigratableConfigConverter> getConverters() {
            return converters;
        }

        @Override
        public String getVersionString() {
            return version;
        }

        public static AccessHaNodePropertiesVersion fromVersionString(String versionString) {
            return EnumUtils.fromValue(AccessHaNodePropertiesVersion.values(), versionString,
                    AccessHaNodePropertiesVersion::getVersionString);
        }

        public List<MigratableConfigVersion> allVersions() {
            return Arrays.asList(AccessHaNodePropertiesVersion.values());
        }

        /**
         * Latest version must be the last one in the enum declaration!
         */
        public static AccessHaNodePropertiesVersion current() {
            final AccessHaNodePropertiesVersion[] values = AccessHaNodePropertiesVersion.values();
            // Enum values() keeps declaration order, so with v1 as the only constant this returns
            // v1; a newer constant must be appended last to become current.
            return values[values.length - 1];
        }
    }

    protected static class AccessPropsMigratableConfig extends EditablePropertiesConfig {

        protected AccessPropsMigratableConfig(File configFile) {
            super(configFile);
        }

        @Nonnull
        public MigratableConfigVersion getConfigVersion() {
            // A file lacking the version key is treated as v1, the first format.
            String versionString = getProperty(getVersionPropertyName());
            if (versionString != null) {
                return AccessHaNodePropertiesVersion.fromVersionString(versionString);
            } else {
                return AccessHaNodePropertiesVersion.v1;
            }
        }

        protected String getVersionPropertyName() {
            return PROP_ACCESS_PROPERTIES_VERSION;
        }
    }
}

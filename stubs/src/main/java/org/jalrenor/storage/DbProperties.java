// Stand-in for the maker's JDBC library (org.jalrenor.storage): database connection settings read from
// system.yaml (through SysConfig) or from a db.properties file.
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * Connection settings of one service's database. In system.yaml a key is looked up first under
 * "{service}.database." and then under "shared.database." (type, driver, url, username, password,
 * maxOpenConnections, maxIdleConnections and any other database property such as
 * "flyway.outOfOrder"). Without a url the embedded Derby database under defaultDbHome is used.
 */
public class DbProperties {
    private static final String SHARED_PREFIX = "shared.database.";

    private final Function<String, Optional<String>> lookup;
    private final String defaultDbHome;

    public DbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog, String serviceName) {
        this(sysConfig::get, defaultDbHome, defaultDbLog, serviceName);
    }

    /**
     * @param systemValues the system configuration value of a key, e.g. of the current tenant
     */
    public DbProperties(Function<String, Optional<String>> systemValues, String defaultDbHome, String defaultDbLog,
            String serviceName) {
        String servicePrefix = serviceName + ".database.";
        this.lookup = key -> systemValues.apply(servicePrefix + key).or(() -> systemValues.apply(SHARED_PREFIX + key))
                .filter(value -> !value.isBlank());
        this.defaultDbHome = defaultDbHome;
        initDerbyLog(defaultDbLog);
    }

    public DbProperties(File dbPropertiesFile, String defaultDbHome, String defaultDbLog) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(dbPropertiesFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read database properties file " + dbPropertiesFile, e);
        }
        this.lookup = key -> Optional.ofNullable(properties.getProperty(key)).map(String::trim)
                .filter(value -> !value.isEmpty());
        this.defaultDbHome = defaultDbHome;
        initDerbyLog(defaultDbLog);
    }

    private void initDerbyLog(String defaultDbLog) {
        if (defaultDbLog != null && System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", defaultDbLog);
        }
    }

    public Optional<String> getProperty(String key) {
        return lookup.apply(key);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        return getProperty(key).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    /**
     * The configured type, else the type the url names, else Derby.
     */
    public DbType getDbType() {
        return getProperty("type")
                .map(type -> DbType.fromName(type)
                        .orElseThrow(() -> new IllegalStateException("Unsupported database type: " + type)))
                .or(() -> getProperty("url").flatMap(DbType::fromUrl))
                .orElse(DbType.DERBY);
    }

    public String getConnectionUrl() {
        return getProperty("url").orElseGet(() -> "jdbc:derby:" + defaultDbHome + ";create=true");
    }

    public String getDriverClass() {
        return getProperty("driver").orElseGet(() -> getDbType().getDefaultDriver());
    }

    public String getUsername() {
        return getProperty("username").orElse(null);
    }

    public String getPassword() {
        return getProperty("password").orElse(null);
    }

    public int getMaxActiveConnections() {
        return getProperty("maxOpenConnections").map(Integer::parseInt).orElseGet(this::getDefaultMaxActiveConnections);
    }

    public int getMaxIdleConnections() {
        return getProperty("maxIdleConnections").map(Integer::parseInt).orElseGet(this::getDefaultMaxIdleConnections);
    }

    protected int getDefaultMaxActiveConnections() {
        return 100;
    }

    protected int getDefaultMaxIdleConnections() {
        return 10;
    }
}

/*
 * Builds a small Spring context from the program's database configuration classes on a temporary
 * home, then checks schema creation and migrations. startTwice starts that context twice on one
 * home: after the first start every migration must be successful and current, and the second start
 * must apply nothing. It then returns every table.column name. The Derby result is cached in a
 * static field and is the reference that the PostgreSQL and MariaDB schemas must equal. The
 * migration tests skip Flyway's runner and call single Java migrations through a hand-made Context
 * on a seeded database. The last test compares the migration versions found on the classpath for
 * each database type.
 */
package org.jalrenor.access.server.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.initializer.TenantContextBeanFactory;
import org.jalrenor.access.multitenant.MultiTenantServiceImpl;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.dao.dbtype.DefaultDbTypeHelper;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.db.migration.derby.V7_1133_0_0__RemoveDuplicatesV1Resources;
import org.jalrenor.access.server.db.migration.derby.V7_1136_2_0__AddApplicationAdminRole;
import org.jalrenor.access.server.db.migration.derby.V7_1151_0_0__AddMlPredefinedRoles;
import org.jalrenor.access.server.db.migration.derby.V7_1155_1_0__AddAppTrustManagerAndMlRolesV2;
import org.jalrenor.access.server.db.migration.derby.V7_19_0_0__ProjectSecurityManagerRole;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.db.service.IdGeneratorServiceImpl;
import org.jalrenor.access.server.db.service.collationvalidators.validators.DBSchemeCollationValidatorFactory;
import org.jalrenor.access.server.db.spring.AccessFlywayConfiguration;
import org.jalrenor.access.server.db.spring.DbConfigFactory;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.db.util.AccessJdbcHelperImpl;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.DbProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The schema job on each database the machine runs: the program's database beans (data sources, Flyway set-up,
 * MigrationUtil, AccessJdbcHelperImpl, unique ids) start on an empty database and apply every migration; a second
 * start on the same database applies nothing. PostgreSQL (127.0.0.1:5432, trust) and MariaDB (127.0.0.1:3306,
 * root) get a database of their own that the test drops; all three must end with the same tables and columns.
 */
class DatabaseSchemaTest {

    /**
     * Filled once by derbyColumns and kept static, because JUnit makes a new instance for each
     * test and only a static field outlives it.
     */
    private static Set<String> derbyColumns;

    /**
     * A fresh directory for each test, and each start uses its own subfolder so the homes never
     * mix.
     */
    @TempDir
    Path home;

    @Test
    void derbySchemaIsCreatedThenFoundCurrent() throws Exception {
        // Sample columns from four tables, enough to show that the whole schema was built.
        assertThat(derbyColumns(home)).contains("access_users.username", "access_tokens.scope",
                "access_unique_ids.current_id", "access_db_check.sorting_order");
    }

    /**
     * Upgrade migrations over stored platform configurations: each one reaches every project, and the global roles
     * row stays a list of roles.
     */
    @Test
    void upgradeMigrationsRewriteEveryProjectAndTheGlobalRoles() throws Exception {
        // A fresh Derby home under "upgrade". start migrates it, and the connection comes from the
        // program's own data source.
        try (AnnotationConfigApplicationContext context = start(home.resolve("upgrade"));
             Connection connection = context.getBean(AccessJdbcHelper.class).getDataSource().getConnection()) {
            // The global roles row starts with only Viewer.
            insertConfig(connection, "roles.v2.global.configuration", "{\"roles\":[{\"name\":\"Viewer\",\"type\":\"PREDEFINED\"}]}");
            for (String key : List.of("p1", "p2", "p3")) {
                // Three projects with empty roles, each declaring the same repository resource
                // libs.
                insertConfig(connection, "projects." + key + ".configuration", "{\"name\":\"" + key + "\",\"projectKey\":\"" + key
                        + "\",\"roles\":{},\"resources\":{\"repository\":{\"resources\":{\"libs\":{\"resourceName\":\"libs\"}}}}}");
            }
            Context flywayContext = flywayContext(connection);
            // Listed in version order, the order Flyway would run them.
            for (BaseJavaMigration migration : List.of(new V7_19_0_0__ProjectSecurityManagerRole(),
                    new V7_1133_0_0__RemoveDuplicatesV1Resources(), new V7_1151_0_0__AddMlPredefinedRoles(),
                    new V7_1155_1_0__AddAppTrustManagerAndMlRolesV2())) {
                migration.migrate(flywayContext);
            }

            // Every config row is read back as raw bytes, keyed by config_key.
            Map<String, byte[]> configs = new HashMap<>();
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT config_key, configuration FROM access_platform_config")) {
                while (resultSet.next()) {
                    configs.put(resultSet.getString(1), resultSet.getBytes(2));
                }
            }
            List<ProjectEntity> projects = configs.entrySet().stream().filter(e -> e.getKey().startsWith("projects."))
                    .map(e -> JsonUtils.getInstance().readValue(e.getValue(), ProjectEntity.class)).toList();
            // Every project gains the Security Manager role, and exactly one of the three keeps
            // the libs resource that all three declared.
            assertThat(projects).hasSize(3).allMatch(project -> project.getRoles().containsKey("Security Manager"));
            assertThat(projects).filteredOn(project -> project.getResources().get("repository").getResources().containsKey("libs"))
                    .hasSize(1);
            // The global roles row must still parse as a RolesEntity, now holding Viewer plus the
            // ML and AppTrust Manager roles.
            assertThat(JsonUtils.getInstance().readValue(configs.get("roles.v2.global.configuration"), RolesEntity.class).getRoles())
                    .extracting(RoleEntity::getName).contains("Viewer", "Model Governor", "Model Developer", "AppTrust Manager");
        }
    }

    /**
     * On a database whose default project has DEV and PROD but lacks the Application Admin, Model Governor and Model
     * Developer roles, the migrations that add them insert each role with its actions in both environments.
     */
    @Test
    void addRoleMigrationsInsertMissingRolesWithTheirActions() throws Exception {
        try (AnnotationConfigApplicationContext context = start(home.resolve("roles"));
             Connection connection = context.getBean(AccessJdbcHelper.class).getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            // Explicit ids (project 1, environments 11 and 12) let the query below filter on
            // project_id = 1.
            statement.executeUpdate("INSERT INTO access_projects (id, project_key, name) VALUES (1, 'default', 'Default')");
            statement.executeUpdate("INSERT INTO access_environments (id, environment_key, name, project_id) VALUES "
                    + "(11, 'DEV', 'DEV', 1), (12, 'PROD', 'PROD', 1)");
            Context flywayContext = flywayContext(connection);
            // Only these two migrations run here, on an otherwise migrated schema.
            new V7_1136_2_0__AddApplicationAdminRole().migrate(flywayContext);
            new V7_1151_0_0__AddMlPredefinedRoles().migrate(flywayContext);

            List<String> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery("SELECT r.name, e.environment_key, a.actions FROM access_roles r "
                    + "JOIN access_role_environment_actions a ON a.role_id = r.id "
                    + "JOIN access_environments e ON e.id = a.environment_id WHERE r.project_id = 1")) {
                while (resultSet.next()) {
                    // Each row becomes name/environment/mask, for example "Model Governor/DEV/"
                    // followed by that role's mask.
                    rows.add(resultSet.getString(1) + "/" + resultSet.getString(2) + "/" + resultSet.getLong(3));
                }
            }
            // The expected masks come from ProjectsMigrator itself, so the test follows its
            // definitions. Application Admin's mask is the first environment action of its default
            // role.
            long applicationAdmin = ProjectsMigrator.getDefaultApplicationAdminRole().getEnvironmentActions().getFirst().getMask();
            long modelGovernor = ProjectsMigrator.getModelGovernorMask();
            long modelDeveloper = ProjectsMigrator.getModelDeveloperMask();
            // Three roles in two environments make exactly six rows.
            assertThat(rows).containsExactlyInAnyOrder("Application Admin/DEV/" + applicationAdmin,
                    "Application Admin/PROD/" + applicationAdmin, "Model Governor/DEV/" + modelGovernor,
                    "Model Governor/PROD/" + modelGovernor, "Model Developer/DEV/" + modelDeveloper,
                    "Model Developer/PROD/" + modelDeveloper);
        }
    }

    private static void insertConfig(Connection connection, String key, String json) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO access_platform_config (config_key, revision, created, modified, configuration) VALUES (?, 1, 1, 1, ?)")) {
            statement.setString(1, key);
            statement.setBytes(2, json.getBytes(StandardCharsets.UTF_8));
            statement.executeUpdate();
        }
    }

    @Test
    void postgresqlSchemaMatchesDerby() throws Exception {
        // PostgreSQL needs an existing database to connect to, so the postgres database is used to
        // create and drop the test one.
        schemaMatchesDerby("postgresql", "jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres", "");
    }

    @Test
    void mariadbSchemaMatchesDerby() throws Exception {
        // MariaDB connects with no database selected. The database is created with utf8mb4 and the
        // case-insensitive utf8mb4_general_ci collation, which matches startTwice expecting the
        // collation check to pass.
        schemaMatchesDerby("mariadb", "jdbc:mariadb://127.0.0.1:3306/", "", "root", " CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
    }

    private void schemaMatchesDerby(String type, String server, String adminDb, String user, String createOptions) throws Exception {
        // A random 12-hex-character suffix, such as access_schema_3f9a1c0b7d2e, keeps runs from
        // clashing on a shared server.
        String db = "access_schema_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        execute(server + adminDb, user, "CREATE DATABASE " + db + createOptions);
        try {
            Set<String> columns = startTwice(home.resolve(type), type, server + db, user, true);
            // The Derby reference is built under its own "derby" subfolder unless the cache is
            // already filled.
            assertThat(columns).isEqualTo(derbyColumns(home.resolve("derby")));
        } finally {
            // The database is dropped in finally so a failed run leaves nothing behind.
            execute(server + adminDb, user, "DROP DATABASE IF EXISTS " + db);
        }
    }

    /**
     * SQL Server and Oracle cannot run here: their scripts and migration classes must bring the same versions as
     * the others.
     */
    @Test
    void everyDatabaseTypeHasTheSameMigrations() throws IOException {
        Set<String> derby = migrationVersions("derby");
        // Known versions are required so that two empty sets cannot match vacuously.
        assertThat(derby).contains("1.1", "3.0", "7.1186.0.0");
        for (String type : List.of("postgresql", "mysql", "mssql", "oracle")) {
            assertThat(migrationVersions(type)).as(type).isEqualTo(derby);
        }
    }

    private static Set<String> migrationVersions(String type) throws IOException {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Set<String> versions = new TreeSet<>();
        // SQL scripts sit one folder below db/<type>, while Java migrations are classes in the
        // type's migration package.
        for (String pattern : List.of("classpath*:db/" + type + "/*/V*.sql",
                "classpath*:org/jalrenor/access/server/db/migration/" + type + "/V*.class")) {
            for (Resource resource : resolver.getResources(pattern)) {
                String name = resource.getFilename();
                // Skips nested or anonymous class files, whose names contain "$".
                if (!name.contains("$")) {
                    // The version is the text between the leading V and the first "__", with
                    // underscores turned into dots: V7_1186_0_0__X gives 7.1186.0.0. The TreeSet
                    // merges a script and a class that share a version.
                    versions.add(name.substring(1, name.indexOf("__")).replace('_', '.'));
                }
            }
        }
        return versions;
    }

    /**
     * Synchronized so concurrent callers fill the cache only once. The home passed by the first
     * caller is the one used.
     */
    private static synchronized Set<String> derbyColumns(Path home) throws Exception {
        if (derbyColumns == null) {
            // The default embedded database is case-sensitive, which the case check reports (as a warning).
            derbyColumns = startTwice(home, null, null, null, false);
        }
        return derbyColumns;
    }

    /**
     * Starts the database beans twice on one home: the first start must apply every migration, the second none.
     * Returns the schema's table.column names.
     */
    private static Set<String> startTwice(Path home, String type, String url, String user, boolean caseInsensitive)
            throws Exception {
        // etc must exist before start. With no type, no system.yaml is written and the default
        // embedded database is used.
        Files.createDirectories(home.resolve("etc"));
        if (type != null) {
            // Yields, for example, access: / database: / type: mariadb, url: ..., username: root,
            // each on its own indented line.
            Files.writeString(home.resolve("etc/system.yaml"), String.format(
                    "access:%n  database:%n    type: %s%n    url: %s%n    username: %s%n", type, url, user));
        }
        int appliedOnFirstStart;
        try (AnnotationConfigApplicationContext context = start(home)) {
            MigrationInfoService info = context.getBean(AccessFlywayConfiguration.class).createFlyway().info();
            // Every known migration must have succeeded, and the current version must be the last
            // one listed.
            assertThat(info.all()).isNotEmpty().allMatch(migration -> migration.getState() == MigrationState.SUCCESS);
            assertThat(info.current().getVersion()).isEqualTo(info.all()[info.all().length - 1].getVersion());
            // Remembered so the second start can prove it applied nothing new.
            appliedOnFirstStart = info.applied().length;
            // The collation check must pass exactly when the database is expected to be
            // case-insensitive.
            assertThat(DBSchemeCollationValidatorFactory.create(context.getBean(DbProperties.class),
                    context.getBean(AccessJdbcHelper.class)).isValid()).isEqualTo(caseInsensitive);
        }
        try (AnnotationConfigApplicationContext context = start(home)) {
            MigrationInfoService info = context.getBean(AccessFlywayConfiguration.class).createFlyway().info();
            // Same applied count and nothing pending: the second start migrated nothing.
            assertThat(info.applied()).hasSize(appliedOnFirstStart);
            assertThat(info.pending()).isEmpty();
            // Two calls for one id name must differ by exactly one on the migrated database.
            IdGeneratorService ids = context.getBean(IdGeneratorService.class);
            long first = ids.nextId("schema-test");
            assertThat(ids.nextId("schema-test")).isEqualTo(first + 1);
            // Columns are read while the context, and with it the data source, is still open.
            return columns(context.getBean(AccessJdbcHelper.class));
        }
    }

    /**
     * The program's database beans as it declares them, on the given home.
     */
    private static AnnotationConfigApplicationContext start(Path home) throws IOException {
        // Assembled by hand from the program's configuration classes. The home beans are
        // registered as suppliers so the database beans can resolve them when refresh creates
        // everything.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        AccessHome accessHome = new AccessHome(home.toFile());
        context.registerBean(AccessHome.class, () -> accessHome);
        context.registerBean(InternalAccessHome.class, () -> new InternalAccessHome(accessHome));
        context.register(TenantContextBeanFactory.class, DbConfigFactory.class, MultiTenantServiceImpl.class,
                AccessSystemConfigurationImpl.class, AccessFlywayConfiguration.class, AccessJdbcHelperImpl.class,
                IdGeneratorServiceImpl.class, DefaultDbTypeHelper.class);
        context.refresh();
        return context;
    }

    private static Set<String> columns(AccessJdbcHelper jdbcHelper) throws SQLException {
        Set<String> columns = new TreeSet<>();
        try (Connection connection = jdbcHelper.getDataSource().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // All tables in the connection's current catalog and schema. Lower-casing with
            // Locale.ROOT makes Derby's upper-case names equal to the others' without
            // locale-specific case rules.
            try (ResultSet resultSet = metaData.getColumns(connection.getCatalog(), connection.getSchema(), "%", "%")) {
                while (resultSet.next()) {
                    columns.add((resultSet.getString("TABLE_NAME") + "." + resultSet.getString("COLUMN_NAME"))
                            .toLowerCase(Locale.ROOT));
                }
            }
        }
        return columns;
    }

    private static void execute(String url, String user, String sql) throws SQLException {
        // Always an empty password, matching trust authentication on PostgreSQL and the
        // password-less root on MariaDB.
        try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement =
                connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The Flyway context a Java migration reads: only its connection. */
    private static Context flywayContext(Connection connection) {
        // A migration that calls getConfiguration receives null, so only migrations that use
        // nothing but the connection can run here.
        return new Context() {
            @Override
            public Configuration getConfiguration() {
                return null;
            }

            @Override
            public Connection getConnection() {
                return connection;
            }
        };
    }
}

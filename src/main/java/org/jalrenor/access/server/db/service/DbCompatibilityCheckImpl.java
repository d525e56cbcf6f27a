/*
 * Runs a startup database compatibility check in two parts, unless the db.startup-check-enabled
 * configuration turns it off. The first part seeds a small table with two test usernames and
 * stores the order the database sorts them in. On later starts it compares that stored order with
 * the current ORDER BY result to detect a collation change. The second part asks a
 * database-specific collation validator whether the collation is case insensitive.
 */
package org.jalrenor.access.server.db.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.service.collationvalidators.validators.CollationValidator;
import org.jalrenor.access.server.db.service.collationvalidators.validators.DBSchemeCollationValidatorFactory;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.storage.DbProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation class for {@link DbCompatibilityCheck}
 *
 */
@Service
@Slf4j
public class DbCompatibilityCheckImpl implements DbCompatibilityCheck {


    /**
     * Appended to the warnings and errors logged here, so those messages tell the operator how to
     * turn the check off.
     */
    private final String CONFIG_HELP = "You can disable this feature by setting access config db.startup-check-enabled to false.";
    private final String TABLE_NAME = "access_db_check";
    private final String COLUMN_USERNAME = "username";
    private final String COLUMN_SORTING_ORDER = "sorting_order";


    private final AccessJdbcHelper jdbcHelper;
    private final DbProperties dbProperties;
    private final AccessInternalConfigurationService configurationService;

    /**
     * The two values differ only by the surrounding double quotes, so the collation decides which
     * one sorts first; the stored sorting_order is meant to catch a change in that order.
     */
    public static final List<String> TEST_VALUE = List.of("\"0102\"","0102");

    @Autowired
    public DbCompatibilityCheckImpl(AccessJdbcHelper jdbcHelper, DbProperties dbProperties, AccessInternalConfigurationService configurationService) {
        this.jdbcHelper = jdbcHelper;
        this.dbProperties = dbProperties;
        this.configurationService = configurationService;
    }

    @Override
    public void check() {
        // is check disable ? then skip !
        if (!configurationService.getConfiguration().getDb().getStartupCheckEnabled()) {
            log.info("DB Startup check disabled by config db.startup-check-enabled");
        }else{
            // Runs outside the try block, so an IllegalStateException from a changed sort order
            // leaves check() uncaught. Failures of the case check below are only logged.
            checkCollationChange();

            try {
                checkCollationCase();
            } catch (Exception e) {
                log.error("Error occurred when checking DB compatibility", e);
            }
        }

    }

    // Compares the stored sorting order of the test records with the order the DB returns now
    private void checkCollationChange() {
        try {
            ensureTestRecordsExists();

            // Rows read in username order must carry sorting_order 1, 2, and so on in turn.
            // Example: the rows are seeded as first=1 and second=2; if the collation now returns
            // the second row first, its stored 2 differs from i=1 and the exception is thrown.
            int i = 0;
            try(ResultSet resultSet = jdbcHelper.executeSelect("SELECT sorting_order,username FROM " + TABLE_NAME + " ORDER BY username")){
                while (resultSet.next()) {
                    i++;
                    if (resultSet.getInt(COLUMN_SORTING_ORDER) != i) {
                        throw new IllegalStateException("Your collation seems to have change. To remove this warning : rebuild your index then empty the table " + TABLE_NAME + ". " + CONFIG_HELP);
                    }
                }
                log.trace("Collation change check OK");
            }
        }catch (SQLException e) {
            log.error("Unexpected exception occurred during collation change health check. " + CONFIG_HELP, e);
        }
    }

    private void ensureTestRecordsExists() throws SQLException {
        // Any existing row counts as seeded, so the test rows are written only when the table is
        // empty.
        boolean exist = false;
        try(ResultSet resultSet = jdbcHelper.executeSelect("SELECT " + COLUMN_USERNAME + " FROM " + TABLE_NAME)){
            if (resultSet.next()) {
                exist = true;
            }

        }

        if (!exist) {
            log.trace("DB Check record doesn't exists, creating it");

            for(String value : TEST_VALUE){
                // Each row is inserted with a placeholder order of 0; the real order is assigned
                // below from the database's own sort.
                jdbcHelper.executeUpdate("INSERT INTO " + TABLE_NAME + " ( " + COLUMN_USERNAME + "," + COLUMN_SORTING_ORDER + ")  VALUES(?, 0)", value);
            }

            try(ResultSet resultSet = jdbcHelper.executeSelect("SELECT " + COLUMN_USERNAME + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_USERNAME)) {
                int i = 0;
                while (resultSet.next()) {
                    i++;
                    // Numbers the rows 1, 2 in the order the current collation returns them,
                    // matching each row by its username, and the two test usernames differ.
                    jdbcHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET sorting_order = ?  WHERE " + COLUMN_USERNAME + " = ?", i, resultSet.getString(COLUMN_USERNAME));
                }
            }
        }
    }

    private void checkCollationCase() throws SQLException {
        CollationValidator validator = DBSchemeCollationValidatorFactory.create(dbProperties, jdbcHelper);
        if (validator.isValid()) {
            log.trace("Database collation check : OK");
        } else {
            // A failed validation is only logged, and startup continues.
            log.warn("Database collation check failed : your DB collation must be case insensitive. " + CONFIG_HELP);
        }
    }
}

/*
 * Chooses a collation validator from the configured database type. The MySQL, MariaDB and MSSQL
 * validators receive a script path from CollationQuery. Derby's validator is built from the
 * properties alone, Oracle's gets only the JDBC helper, and PostgreSQL or any other type gets
 * DummyValidator.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.DbProperties;

public class DBSchemeCollationValidatorFactory {

    public static CollationValidator create(DbProperties dbProperties, AccessJdbcHelper jdbcHelper) {
        switch (dbProperties.getDbType()) {
            case MYSQL:
                return new GeneralValidator(jdbcHelper, CollationQuery.MYSQL);
            case MARIADB:
                return new GeneralValidator(jdbcHelper, CollationQuery.MARIA_DB);
            case POSTGRESQL:
                return new DummyValidator();
            case MSSQL:
                return new MssqlValidator(dbProperties,jdbcHelper,CollationQuery.MSSQL);
            case DERBY:
                return new DerbyValidator(dbProperties);
            case ORACLE:
                return new OracleValidator(jdbcHelper);
            default:
                return new DummyValidator();
        }
    }
}

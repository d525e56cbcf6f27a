/*
 * Classpath locations of the SQL scripts used by collation validators; the MySQL and MariaDB
 * entries name the same script.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

public interface CollationQuery {
    String MYSQL = "/db/validators/mysql_collation_validator.sql";
    String MARIA_DB = "/db/validators/mysql_collation_validator.sql";
    String MSSQL = "/db/validators/mssql_collation_validator.sql";
    String ORACLE = "/db/validators/oracle_collation_validator.sql";
}

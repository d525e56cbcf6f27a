/*
 * Spring component that builds SqlDaoHelper instances. Every helper it builds shares one JDBC
 * helper, the configured database type and a batch size supplier. Lombok @Getter adds getters for
 * all three fields.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import lombok.Getter;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.common.ThrowingFunction;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Getter
@Component("sqlDaoHelperDefaultFactory")
public class SqlDaoHelperDefaultFactory {
  protected final AccessJdbcHelper accessJdbcHelper;
  protected final DbType dbType;
  /**
   * Non-final and protected, so a subclass can reassign it; helpers receive the supplier itself
   * rather than its current value.
   */
  protected Supplier<Integer> batchSize;

  @Autowired
  public SqlDaoHelperDefaultFactory(AccessJdbcHelper accessJdbcHelper, DbProperties dbProperties) {
    this.accessJdbcHelper = accessJdbcHelper;
    this.dbType = dbProperties.getDbType();
    // The default batch size is a constant 100.
    this.batchSize = () -> 100;
  }

  public <T> SqlDaoHelper<T> createSqlDaoHelper(String tableName, ThrowingFunction<ResultSet, T, SQLException> getFunction) {
    // Each call returns a new helper bound to tableName, with getFunction passed as its
    // ResultSet-to-T function.
    return new SqlDaoHelper<>(accessJdbcHelper.getJdbcHelper(), dbType, tableName, getFunction, batchSize);
  }
}

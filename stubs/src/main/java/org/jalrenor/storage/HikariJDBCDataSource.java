// Stand-in for the maker's JDBC library (org.jalrenor.storage): a pooled data source over HikariCP.
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.sql.DataSource;

/**
 * A HikariCP connection pool.
 */
public class HikariJDBCDataSource extends JFrogDataSource {
    private final HikariDataSource hikari;

    public HikariJDBCDataSource(HikariConfig config) {
        this.hikari = new HikariDataSource(config);
    }

    @Override
    protected DataSource delegate() {
        return hikari;
    }

    public HikariPoolMXBean getHikariPoolMXBean() {
        return hikari.getHikariPoolMXBean();
    }

    public int getMaximumPoolSize() {
        return hikari.getMaximumPoolSize();
    }

    public int getMinimumIdle() {
        return hikari.getMinimumIdle();
    }

    @Override
    public void close() {
        hikari.close();
    }
}

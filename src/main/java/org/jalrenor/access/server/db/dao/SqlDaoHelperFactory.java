/*
 * Spring component that builds SQL DAO helpers from the access JDBC helper and database
 * properties, with batch size drawn from system configuration.
 */
package org.jalrenor.access.server.db.dao;

import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.DbProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlDaoHelperFactory extends SqlDaoHelperDefaultFactory {

    @Autowired
    public SqlDaoHelperFactory(AccessJdbcHelper accessJdbcHelper, DbProperties dbProperties,
                               AccessSystemConfigurationImpl systemConfiguration) {
        super(accessJdbcHelper, dbProperties);
        // As a method reference, getDbBatchSize is called on each use, not read once when the
        // factory is constructed.
        this.batchSize = systemConfiguration::getDbBatchSize;
    }
}

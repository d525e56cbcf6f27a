package org.jalrenor.access.server.db.service.collationvalidators.validators;

import org.jalrenor.storage.DbProperties;

/**
 * Derby compares text case-insensitively only when the database was created with a
 * territory-based collation of primary or secondary strength, which the connection URL states.
 */
public class DerbyValidator extends CollationValidator {
    private final DbProperties dbProperties;

    public DerbyValidator(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    @Override
    protected boolean isValidCollation() {
        String url = dbProperties.getConnectionUrl().toUpperCase();
        return url.contains("COLLATION=TERRITORY_BASED:PRIMARY") || url.contains("COLLATION=TERRITORY_BASED:SECONDARY");
    }
}

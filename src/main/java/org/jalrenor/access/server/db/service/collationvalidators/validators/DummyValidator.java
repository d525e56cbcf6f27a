/*
 * A collation validator whose check always passes; the factory uses it for PostgreSQL and
 * unrecognized types.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

public class DummyValidator extends CollationValidator {



    public DummyValidator( ) {

    }

    @Override
    public boolean isValidCollation() {
        return true;
    }
}

package org.jalrenor.access.server.service.auth.ldap;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Maps a single LDAP {@link SearchResult} to a result object.
 */
public interface SearchResultMapper<T> {

    /**
     * Maps the given SearchResult to a result object.
     *
     * @param result the SearchResult as a whole.
     * @return the result object for this search result.
     * @throws NamingException in case of errors.
     */
    T mapFromSearchResult(SearchResult result) throws NamingException;
}

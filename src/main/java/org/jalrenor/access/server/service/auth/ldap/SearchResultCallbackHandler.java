/*
 * Adapts a SearchResultMapper to Spring LDAP's collecting callback, so each search hit is mapped
 * by the given mapper and the mapped objects are gathered by the base class.
 */
package org.jalrenor.access.server.service.auth.ldap;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.springframework.ldap.core.CollectingNameClassPairCallbackHandler;
import org.springframework.ldap.support.LdapUtils;

/**
 * Collects the results of mapping each {@link SearchResult} with a {@link SearchResultMapper}.
 */
public class SearchResultCallbackHandler<T> extends CollectingNameClassPairCallbackHandler<T> {
    private final SearchResultMapper<T> mapper;


    /**
     * Public constructor.
     *
     * @param mapper the mapper to use.
     */
    public SearchResultCallbackHandler(SearchResultMapper<T> mapper) {
        this.mapper = mapper;
    }

    @Override
    public T getObjectFromNameClassPair(NameClassPair nameClassPair) {
        // The mapper needs a full SearchResult with its attributes, so a bare NameClassPair is
        // rejected rather than cast.
        if (!(nameClassPair instanceof SearchResult)) {
            throw new IllegalArgumentException("Parameter must be an instance of SearchResult");
        }

        try {
            return this.mapper.mapFromSearchResult((SearchResult) nameClassPair);
        } catch (NamingException e) {
            // The overridden method cannot declare the checked NamingException, so it is
            // translated into Spring's unchecked LDAP exception.
            throw LdapUtils.convertLdapException(e);
        }
    }
}

// Stand-in for the Atlassian Crowd client library: a search restriction (built by
// com.atlassian.crowd.search.builder.Restriction).
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}

package org.jalrenor.access.server.model.integration.github;

/**
 * Page numbers around a page of repository search results.
 */
public record SearchReposPaginationInfo(int nextPage, int prevPage, int firstPage, int lastPage) {
}

package org.jalrenor.access.server.service.projects;

/**
 * A page request over the projects of the logged-in user.
 *
 * @param filter        case-insensitive part of the project name; blank or "*" means no filter
 * @param current       key of a project that is always included
 * @param cursor        exclusive position to page from, in the sort column
 * @param limit         page size
 * @param desc          descending order
 * @param column        sort column
 * @param excludeAdmins leave out admin members and privileges
 */
public record UserContextProjectsRequestModel(String filter,
                                              String current,
                                              String cursor,
                                              int limit,
                                              boolean desc,
                                              ProjectRequestSortField column,
                                              boolean excludeAdmins) {

    /**
     * All projects, by key ascending, admins included.
     */
    public static UserContextProjectsRequestModel createDefault() {
        return new UserContextProjectsRequestModel(null, null, null, Integer.MAX_VALUE, false, ProjectRequestSortField.KEY, false);
    }
}

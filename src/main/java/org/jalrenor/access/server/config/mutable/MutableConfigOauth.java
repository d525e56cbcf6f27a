/*
 * Narrows claim mapping to its mutable form and adds setters for four OAuth switches. These
 * setters take primitive booleans, so none of them can be set to null.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigOauth;

public interface MutableConfigOauth extends ConfigOauth {
    @Override
    MutableConfigClaimMapping getClaimMapping();
    void setAutoPairUsers(boolean autoPairUsers);
    void setSkipUserInfoCall(boolean skipUserInfoCall);
    void setUseAccessToken(boolean useAccessToken);
    void setPopulateGroupsFromToken(boolean populateGroupsFromToken);
}

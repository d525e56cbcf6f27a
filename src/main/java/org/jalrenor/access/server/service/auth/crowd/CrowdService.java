/*
 * Declares the Crowd administration: storing and reading the Crowd setting and its proxy,
 * searching and syncing a user's Crowd groups against a given setting, importing groups, testing a
 * connection with a setting, and a license check.
 */
package org.jalrenor.access.server.service.auth.crowd;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;

/**
 * The Crowd setting and proxy, group search, sync and import, and the connection test.
 */
public interface CrowdService {

    void upsertCrowdSetting(CrowdSetting crowdSetting);

    Optional<CrowdSetting> getCrowdSetting();

    List<CrowdGroup> searchGroups(String username, CrowdSetting crowdSetting);

    Set<String> syncPopulatedUserGroups(String username, CrowdSetting crowdSetting);

    void importCrowdGroup(Collection<CrowdGroup> crowdGroups);

    void testConnection(CrowdSetting crowdSetting);

    void upsertProxy(ProxySetting proxySetting);

    Optional<ProxySetting> getProxy();

    /**
     * Returns nothing, so it can only report a failed check by throwing.
     */
    void assertSufficientLicense();
}

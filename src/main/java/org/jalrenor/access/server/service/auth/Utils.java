/*
 * Static helpers that read the user name and origin IP from a Principal, returning the UNKNOWN
 * marker instead of blank, internal or unrecognised values.
 */
package org.jalrenor.access.server.service.auth;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.security.Principal;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.OriginUserInfo;

@UtilityClass
public class Utils {
    
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Names matched without regard to case and reported as UNKNOWN, so these accounts never appear
     * as an origin user.
     */
    private static final Set<String> INTERNAL_USERNAMES = Set.of("_system_");

    /**
     * Resolves the name of the logged in user.
     *
     * @return username
     */
    public static String loggedInUser(Principal principal) {
        // A null principal throws NullPointerException here.
        return principal.getName();
    }

    /**
     * Prefers the non-blank origin username of an AccessPrincipal. Otherwise it uses the
     * principal's own name unless ServiceId recognises that name. Any other principal type gives
     * UNKNOWN.
     */
    public static String originUsername(Principal loggedInPrincipal) {
        if (loggedInPrincipal instanceof AccessPrincipal accessPrincipal) {
            String username;
            OriginUserInfo originUserInfo = accessPrincipal.getOriginUserInfo();
            if (originUserInfo != null && isNotBlank(originUserInfo.getOriginUsername())) {
                username = originUserInfo.getOriginUsername();
            } else {
                username = ServiceId.isServiceId(loggedInPrincipal.getName())? UNKNOWN : loggedInPrincipal.getName();
            }

            // Applies to both sources. For example, an origin name of _SYSTEM_ compares equal to
            // _system_ ignoring case and yields UNKNOWN.
            if (isBlank(username) || INTERNAL_USERNAMES.stream().anyMatch(s -> s.compareToIgnoreCase(username) == 0)) {
                return UNKNOWN;
            }

            return username;
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Returns the recorded IP only for an AccessPrincipal with origin info and a non-blank
     * address; every other case gives UNKNOWN.
     */
    public static String originUserIpAddress(Principal loggedInPrincipal) {
        if (loggedInPrincipal instanceof AccessPrincipal accessPrincipal) {
            OriginUserInfo originUserInfo = accessPrincipal.getOriginUserInfo();
            if (originUserInfo != null) {
                String originUserIpAddress = originUserInfo.getOriginUserIpAddress();
                return isNotBlank(originUserIpAddress) ? originUserIpAddress : UNKNOWN;
            }
        }
        return UNKNOWN;
    }
}

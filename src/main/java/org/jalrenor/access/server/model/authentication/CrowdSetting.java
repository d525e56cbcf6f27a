package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The Crowd (or Jira) login provider setting.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class CrowdSetting {
    boolean enable;
    String serverUrl;
    String applicationName;
    @ToString.Exclude
    String password;
    long sessionValidationInterval;
    boolean useDefaultProxy;
    /**
     * Authenticate against Jira directly instead of Crowd.
     */
    boolean directAuthentication;
    boolean autoUserCreation;
    boolean allowUserToAccessProfile;
    boolean overrideAllGroupsUponLogin;
}

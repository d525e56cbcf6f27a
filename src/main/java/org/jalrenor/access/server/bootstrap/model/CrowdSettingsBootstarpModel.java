/*
 * Holds Crowd connection settings read at bootstrap and converts them into a CrowdSetting through
 * its builder; Lombok @Value makes every field private and final with getters, so an instance
 * changes only by building a new one.
 */
package org.jalrenor.access.server.bootstrap.model;

import java.beans.ConstructorProperties;

import lombok.Value;

import org.jalrenor.access.server.model.authentication.CrowdSetting;

@Value
public class CrowdSettingsBootstarpModel
{
    String applicationName;
    String password;
    String serverUrl;
    long sessionValidationInterval;
    Boolean enableIntegration;
    Boolean noAutoUserCreation;
    Boolean useDefaultProxy;
    Boolean directAuthentication;

    /**
     * Copies each field across one to one except noAutoUserCreation, which is negated into
     * autoUserCreation. Being a Boolean, it is unboxed first, so a null value throws
     * NullPointerException here, and true yields autoUserCreation false.
     */
    public CrowdSetting toCrowdSettings()
    {
        return CrowdSetting.builder()
                .applicationName(applicationName)
                .enable(enableIntegration)
                .serverUrl(serverUrl)
                .password(password)
                .useDefaultProxy(useDefaultProxy)
                .autoUserCreation(!noAutoUserCreation)
                .sessionValidationInterval(sessionValidationInterval)
                .directAuthentication(directAuthentication)
                .build();
    }

    /**
     * Names the constructor parameters in order so bean-aware deserializers such as Jackson can
     * bind properties to them.
     */
    @ConstructorProperties({"applicationName", "password", "serverUrl", "sessionValidationInterval", "enableIntegration",
            "noAutoUserCreation", "useDefaultProxy",
            "directAuthentication"})
    public CrowdSettingsBootstarpModel(String applicationName, String password, String serverUrl,
            long sessionValidationInterval, Boolean enableIntegration, Boolean noAutoUserCreation,
            Boolean useDefaultProxy,
            Boolean directAuthentication)
    {
        this.applicationName = applicationName;
        this.password = password;
        this.serverUrl = serverUrl;
        this.sessionValidationInterval = sessionValidationInterval;
        this.enableIntegration = enableIntegration;
        this.noAutoUserCreation = noAutoUserCreation;
        this.useDefaultProxy = useDefaultProxy;
        this.directAuthentication = directAuthentication;
    }
}

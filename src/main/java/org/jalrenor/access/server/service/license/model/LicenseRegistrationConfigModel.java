/*
 * Immutable value that is serialized with snake_case JSON names into the registration config; the
 * listener fills either registrationToken or licenses, and leaves the other null.
 */
package org.jalrenor.access.server.service.license.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LicenseRegistrationConfigModel {
    @Nullable
    String registrationToken;

    @Nullable
    List<LicenseRecordLicenseRegistrationModel> licenses;

}

/*
 * Immutable license value built through the Lombok builder; Jackson writes the hash under its
 * field name and the product fields under snake_case keys.
 */
package org.jalrenor.access.server.service.license.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Value;

/**
 * License model for entitlement server registration process
 */
@Value
@Builder
public class LicenseRecordLicenseRegistrationModel {
    String hash;

    @JsonProperty("license_product_name")
    String productName;

    @JsonProperty("license_product_id")
    String productId;
}

package org.jalrenor.access.server.service.scim.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An e-mail entry of a SCIM user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScimUserEmail {
    private String value;
    private Boolean primary;
}

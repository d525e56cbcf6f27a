package org.jalrenor.access.server.service.auth.model;

import lombok.Value;

/**
 * The user (and address) on whose behalf another service made the request.
 */
@Value
public class OriginUserInfo {
    String originUsername;
    String originUserIpAddress;
}

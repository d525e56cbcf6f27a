package org.jalrenor.access.server.service.security;

import lombok.Value;

/** Event representing a request for the system to perform a full decrypt flow. **/
@Value
public class FullDecrypt {
}

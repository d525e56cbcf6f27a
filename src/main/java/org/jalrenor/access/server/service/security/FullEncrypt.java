package org.jalrenor.access.server.service.security;

import lombok.Value;

/** Event representing a request for the system to perform a full encrypt flow. **/
@Value
public class FullEncrypt {
}

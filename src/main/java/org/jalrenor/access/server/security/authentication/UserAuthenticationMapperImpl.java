/*
 * Concrete primary bean for the abstract decorator, injected as UserAuthenticationMapper.
 */
package org.jalrenor.access.server.security.authentication;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class UserAuthenticationMapperImpl extends UserAuthenticationMapperDecorator {
}

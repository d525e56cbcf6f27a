/*
 * Registers the base mapper as a Spring bean so other mappers can inject it.
 */
package org.jalrenor.access.server.service.mapper;

import org.springframework.stereotype.Component;

@Component
public class AccessBaseMapperImpl extends AccessBaseMapper {
}

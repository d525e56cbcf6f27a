/*
 * Concrete Spring component for the abstract custom data mapper.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.springframework.stereotype.Component;

@Component
public class CustomDataMapperImpl extends CustomDataMapper {
}

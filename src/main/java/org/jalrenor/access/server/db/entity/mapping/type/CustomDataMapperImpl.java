/*
 * Registers the abstract custom-data mapper as a concrete Spring component and adds nothing of its
 * own.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.springframework.stereotype.Component;

@Component
public class CustomDataMapperImpl extends CustomDataMapper {
}

/*
 * Converts the external license API model into this service's License type, and is exposed as an
 * injectable Spring bean.
 */
package org.jalrenor.access.server.service.license;

import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface LicenseMapper {

    License map(org.jalrenor.license.api.License license);
}

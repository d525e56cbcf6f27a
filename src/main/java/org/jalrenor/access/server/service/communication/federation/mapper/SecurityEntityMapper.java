/*
 * Declares a MapStruct mapper, registered as a Spring bean, that turns security changes into
 * federation changes, one at a time or as a list.
 */
package org.jalrenor.access.server.service.communication.federation.mapper;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface SecurityEntityMapper {

    /**
     * The id is never copied from the source, so every mapped change leaves id unset.
     */
    @Mapping(target = "id", ignore = true)
    FederationChange securityChangeToFederationChange(SecurityChange securityChange);

    List<FederationChange> map(List<SecurityChange> securityChanges);
}

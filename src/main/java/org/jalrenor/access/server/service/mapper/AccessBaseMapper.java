package org.jalrenor.access.server.service.mapper;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.Realm;
import org.mapstruct.Mapper;

/**
 * Type conversions shared by the mappers: realm, service id and text payloads to and from their
 * stored forms. Every conversion maps null to null.
 */
@Mapper(componentModel = "spring")
public abstract class AccessBaseMapper {

    public String realmMap(Realm realm) {
        return realm == null ? null : realm.getName();
    }

    /**
     * A blank name reads as no realm.
     */
    public Realm realmMap(String realm) {
        return StringUtils.isBlank(realm) ? null : Realm.valueOf(realm);
    }

    public String serviceIdMap(ServiceId serviceId) {
        return serviceId == null ? null : serviceId.getFormattedName();
    }

    /**
     * Text is stored as UTF-8 bytes.
     */
    public byte[] byteArrayMap(String data) {
        return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
    }

    public String byteArrayMap(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}

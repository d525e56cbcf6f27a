/*
 * Looks up, by event domain, the function that turns an event payload into a JSON string. The user
 * domain is the only one registered, and any other domain gets an exception rather than a null.
 */
package org.jalrenor.access.server.service.jfevent;

import static org.jalrenor.access.server.service.jfevent.DomainAndEventTypes.USER_DOMAIN;

import jakarta.annotation.Nonnull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.access.server.model.User;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.event.DomainId;
import org.springframework.stereotype.Component;

import oshi.util.tuples.Quartet;

/**
 * Serializers of the posted event payloads, per domain.
 */
@Component
public class JFEventSerializersRegistryImpl implements JFEventSerializersRegistry {

    /**
     * Map.of builds an unmodifiable map, so serializers cannot be added at run time. The static
     * method reference is adapted to Serializer<Object> because it takes an Object.
     */
    private final Map<DomainId, Serializer<Object>> serializers = Map.of(USER_DOMAIN, JFEventSerializersRegistryImpl::serializeUserEvent);

    @Nonnull
    @Override
    public Serializer<Object> get(DomainId domainId) {
        Serializer<Object> serializer = serializers.get(domainId);
        if (serializer == null) {
            throw new IllegalArgumentException("No event serializer for domain " + domainId.name());
        }
        return serializer;
    }

    /**
     * A user event payload is (user, effective admin, resources manager, manage webhook). The user
     * goes out without its secrets: name, email, realm and status.
     */
    private static String serializeUserEvent(Object payload) {
        @SuppressWarnings("unchecked")
        Quartet<User, Boolean, Boolean, Boolean> userPayload = (Quartet<User, Boolean, Boolean, Boolean>) payload;
        User user = userPayload.getA();
        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
        // below.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("username", user.getUsername());
        json.put("email", user.getEmail());
        // A user without a realm gets null under realm instead of a call to getName on null.
        json.put("realm", user.getRealm() == null ? null : user.getRealm().getName());
        json.put("status", user.getStatus());
        json.put("effective_admin", userPayload.getB());
        json.put("resources_manager", userPayload.getC());
        json.put("manage_webhook", userPayload.getD());
        return JsonUtils.getInstance().valueToString(json);
    }
}

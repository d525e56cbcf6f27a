// Stand-in for the platform's eventing library: the JSON mapper of the bus REST API.
package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

public final class JfbusClientObjectMappers {
    private JfbusClientObjectMappers() {
    }

    public static ObjectMapper createApiMapper(DateFormat dateFormat) {
        return new ObjectMapper()
                .setDateFormat(dateFormat)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}

/* Stand-in for the maker's application library: turns sync data received from another node into its type. */
package org.jalrenor.app.server.service.communication.sync.serializer;

import org.jalrenor.common.JsonUtils;

public final class SyncDataConversionUtils {

    private SyncDataConversionUtils() {
    }

    /**
     * Data already of the type is returned as is; JSON text is read, other data (e.g. maps from a
     * JSON tree) is converted.
     */
    public static <T> T convertData(Object data, Class<T> type) {
        if (data == null || type.isInstance(data)) {
            return type.cast(data);
        }
        if (data instanceof String json) {
            return JsonUtils.getInstance().readValue(json, type);
        }
        return JsonUtils.getInstance().getMapper().convertValue(data, type);
    }
}

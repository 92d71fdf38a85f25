/* Stand-in for the host platform: JSON reading through Jackson. */
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

public final class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /** Reads the JSON text as the given type; null text gives null. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (json == null) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }
}

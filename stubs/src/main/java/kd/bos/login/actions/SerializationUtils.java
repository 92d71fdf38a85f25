/* Stand-in for the host platform: the login module's JSON reader; same rules as the data-entity one. */
package kd.bos.login.actions;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}

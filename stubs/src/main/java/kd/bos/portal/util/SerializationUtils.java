// Part of the stand-in for the host platform (not the real host).
package kd.bos.portal.util;

/** Same JSON as kd.bos.dataentity.serialization.SerializationUtils (text written by one is read by the other). */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}

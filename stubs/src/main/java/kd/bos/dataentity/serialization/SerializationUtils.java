// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON text of beans, maps and lists (fastjson; null members are left out) and back. */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null ? null : JSON.parseObject(text, type);
    }
}

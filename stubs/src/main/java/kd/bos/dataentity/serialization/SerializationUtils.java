/*
 * Stand-in for the host platform's serialization helpers (kd.bos.dataentity.serialization): JSON through fastjson,
 * Base64 through Java serialization.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }

    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) { return null; }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Parses JSON with one shared Jackson mapper into a class or a generic type. Null or empty text
 * gives null without parsing. Any IOException from Jackson, including parse errors, is rethrown as
 * KDBizException with a localized message that carries the cause's text.
 */
package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/** Jackson 反序列化，失败时抛业务异常 */
public class JsonUtils {
    /**
     * Unknown JSON properties are ignored, so extra fields do not fail a read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return json == null || json.isEmpty() ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return json == null || json.isEmpty() ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw error(e);
        }
    }

    /**
     * Only the cause's message is kept; the IOException itself is not attached.
     */
    private static KDBizException error(IOException e) {
        return new KDBizException(ResManager.loadResFormat("JSON解析失败：%1", "JsonUtils_0", "epm-eb-olap", e.getMessage()));
    }
}

/*
 * Shared Jackson helpers built on one mapper instance. deserialize turns bytes into an Optional,
 * logging the error and returning empty on bad input. serializeBytes throws instead of returning
 * an empty result.
 */
package io.github.calronex.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtils {

    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /** 忽略未知属性, 如 DownResult 的只读属性 success */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static <T> Optional<T> deserialize(byte[] data, Class<T> type) {
        try {
            // A JSON literal null reads as a null value, which becomes an empty Optional rather
            // than an error.
            return Optional.ofNullable(MAPPER.readValue(data, type));
        } catch (IOException e) {
            // Logs the payload as hex so that bytes which are not valid text still show.
            log.error("JSON反序列化失败 类型:{} 数据:{}", type.getName(), HexUtils.getHexString(data), e);
            return Optional.empty();
        }
    }

    public static byte[] serializeBytes(Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            // Wraps the checked exception in an unchecked one, so callers need no try block.
            throw new IllegalArgumentException("JSON序列化失败: " + value.getClass().getName(), e);
        }
    }
}

package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform: serializes values as JSON text.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}

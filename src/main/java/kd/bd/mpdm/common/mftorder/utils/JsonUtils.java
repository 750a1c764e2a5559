package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON texts of page options.
 */
public class JsonUtils {

    /**
     * The ids of a JSON array, numbers or numeric texts, as Long; a blank text gives no ids.
     */
    public static List<Long> jsonToList(String json) {
        List<Long> ids = new ArrayList<>(16);
        if (StringUtils.isBlank(json)) {
            return ids;
        }
        for (Object id : JSON.parseArray(json)) {
            ids.add(Long.valueOf(id.toString().trim()));
        }
        return ids;
    }
}

package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the platform: one imported bill, its values by field key (an entry's rows as an
 * array under the entry's key) and the sheet row it starts at; empty data means no bill.
 */
public class ImportBillData {

    private final JSONObject data;

    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}

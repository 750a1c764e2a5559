package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

/**
 * Stand-in for the platform: reads a sheet in the import template into bills of a file. Row 0 is
 * the title, with "单据体 # entry" in the column where an entry's columns start; row 3 holds the
 * field keys; data starts at row 4. A row with header values starts a bill; its entry values, and
 * those of the following rows without header values, are the entry's rows.
 */
public class BatchImportSheetHandler extends SheetHandler {

    private final ImportContext ctx;

    private final String url;

    private int entryStart = Integer.MAX_VALUE;

    private String entryKey;

    private Map<Integer, String> keys = new HashMap<>();

    private JSONObject bill;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    @Override
    public void handleRow(ParsedRow row) {
        Map<Integer, String> data = row.getData();
        if (row.getRowNum() == 0) {
            data.forEach((column, text) -> {
                if (text.contains("#")) {
                    entryStart = column;
                    entryKey = text.substring(text.indexOf('#') + 1).trim();
                }
            });
        } else if (row.getRowNum() == 3) {
            keys = data;
        } else if (row.getRowNum() > 3) {
            JSONObject head = new JSONObject();
            JSONObject entry = new JSONObject();
            data.forEach((column, text) -> (column < entryStart ? head : entry).put(keys.get(column), text));
            if (!head.isEmpty()) {
                bill = head;
                ctx.addBillData(url, new ImportBillData(bill, row.getRowNum(), row.getRowNum()));
            }
            if (bill != null && !entry.isEmpty()) {
                ((JSONArray) bill.computeIfAbsent(entryKey, k -> new JSONArray())).add(entry);
            }
        }
    }
}

package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Stand-in for the platform: one import, that is the entity imported into, the uploaded files'
 * urls, and for each file its error log and the bills read from it.
 */
public class ImportContext {

    private final String entityNumber;

    private final List<String> urls;

    private final Map<String, ImportLogger> loggers = new HashMap<>();

    private final Map<String, List<ImportBillData>> billData = new HashMap<>();

    public ImportContext(String entityNumber, List<String> urls) {
        this.entityNumber = entityNumber;
        this.urls = urls;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void addBillData(String url, ImportBillData data) {
        getBillData(url).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.computeIfAbsent(url, k -> new ArrayList<>());
    }

    /** Marks a file read; the stand-in saves every file's bills after resolveExcel, so nothing waits on it. */
    public void setResolveComplete(String url) {
    }
}

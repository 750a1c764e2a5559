/*
 * importFiles must set ctx first, because resolveExcel and save read it, and resolveExcel fills
 * mainEntityType for save and toObject. A file that fails to open or parse is logged at row 0 and
 * yields no bills. save gives each non-empty bill a new id, then maps each error back through that
 * id to the bill's first sheet row, shown one-based; an error matching no id is logged at row 0.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: the standard import of Excel files into bills of an entity. It reads
 * each uploaded file into bill data (resolveExcel), then saves each file's bills with the entity's
 * save operation and logs the errors of the bills that fail. A key "ref.field" finds the
 * referenced record by that field; an entry's rows come as an array under the entry's key.
 */
public class BatchImportPlugin {

    protected ImportContext ctx;

    protected MainEntityType mainEntityType;

    /** The platform's import of the context's files: resolve them, then save each file's bills. */
    public void importFiles(ImportContext context) {
        this.ctx = context;
        resolveExcel();
        for (String url : ctx.getAllUrls()) {
            save(ctx.getBillData(url), ctx.getLogger(url));
        }
    }

    protected MainEntityType buildMainEntityType(JSONObject setting) {
        return EntityMetadataCache.getDataEntityType(ctx.getEntityNumber());
    }

    protected void resolveExcel() {
        mainEntityType = buildMainEntityType(new JSONObject());
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new BatchImportSheetHandler(ctx, mainEntityType, url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e.toString());
            }
        }
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            if (!rowdata.getData().isEmpty()) {
                DynamicObject bill = toObject(mainEntityType, rowdata.getData());
                bill.set("id", Store.newId());
                bills.add(bill);
                rows.add(rowdata.getStartIndex());
            }
        }
        OperationResult result = Operations.execute("save", ctx.getEntityNumber(), bills, OperateOption.create());
        List<Object> ids = bills.stream().map(DynamicObject::getPkValue).toList();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            int index = ids.indexOf(info.getPkValue());
            int row = index < 0 ? 0 : rows.get(index) + 1;
            logger.log(row, "row " + row + ": " + info.getMessage());
        }
        return new ApiResult();
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject data) {
        DynamicObject obj = new DynamicObject(type);
        data.forEach((key, value) -> {
            int dot = key.indexOf('.');
            IDataEntityProperty prop = type.findProperty(dot < 0 ? key : key.substring(0, dot));
            if (value instanceof JSONArray && prop instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) prop).getItemType();
                ((JSONArray) value).forEach(row -> obj.getDynamicObjectCollection(key).add(toObject(rowType, (JSONObject) row)));
            } else if (dot > 0 && prop instanceof BasedataProp) {
                if (obj.getDynamicObject(prop.getName()) == null) {
                    List<DynamicObject> found = Store.load(((BasedataProp) prop).getBaseEntityId(),
                            new QFilter[]{new QFilter(key.substring(dot + 1), "=", value)});
                    obj.set(prop.getName(), found.isEmpty() ? null : found.get(0).getPkValue());
                }
            } else if (dot < 0) {
                obj.set(key, value);
            }
        });
        return obj;
    }
}

package kd.bos.stub.im;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/**
 * Stand-in for the inventory application's backflush status of report entries: each given
 * sumentry row of the report entity gets backflushstatus "B" (backflushed) when an issue bill
 * "im_mdc_mftproorder" is sourced from it (billentry.srcbillentryid), else "D" (not backflushed).
 */
public class MdcBackFlushUpdateBFStatusService {

    public void updateBFStatusByEntryId(List<Object> entryIds, String entity) {
        for (DynamicObject bill : Store.load(entity, new QFilter[]{new QFilter("sumentry.id", "in", entryIds)})) {
            for (DynamicObject row : bill.getDynamicObjectCollection("sumentry")) {
                if (entryIds.contains(row.getLong("id"))) {
                    boolean issued = QueryServiceHelper.exists("im_mdc_mftproorder",
                            new QFilter[]{new QFilter("billentry.srcbillentryid", "=", row.getLong("id"))});
                    row.set("backflushstatus", issued ? "B" : "D");
                }
            }
            Store.save(bill);
        }
    }
}

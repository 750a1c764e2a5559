/*
 * Operation plugin for process routes that, at the start of the operation transaction, sets audit
 * and cancel stamps, default entry validity dates, entry order and source-entry ids on each route.
 * onPreparePropertys loads the header, process-entry, sub-entry and activity fields used here and
 * by the version validator. beginOperationTransaction switches on the operation key per route:
 * audit stamps the user and time and fills srcopentryid, unaudit and enable clear their stamps,
 * disable stamps canceler, and save or submit fill dates and then sort. onAddValidators registers
 * ProcessRouteSetVersionValueValidator ahead of ProcessRouteValidator.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.route.ProcessRouteComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProcessRouteOp
        extends AbstractOperationServicePlugIn {
    /**
     * Field keys for the route header and for its entryentity, processentry, subentryentity and
     * actentryentity rows; dotted keys load one field of each row.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");

        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("canceler");
        e.getFieldKeys().add("canceltime");

        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");

        e.getFieldKeys().add("name");

        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("ismainprocess");
        e.getFieldKeys().add("bomversion");

        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxproperty");

        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("routeversion");
        e.getFieldKeys().add("routereplace");

        e.getFieldKeys().add("configcode");
        e.getFieldKeys().add("wbs");

        e.getFieldKeys().add("entryentity.processseq");
        e.getFieldKeys().add("entryentity.processseqname");
        e.getFieldKeys().add("entryentity.processseqtype");
        e.getFieldKeys().add("entryentity.reference");
        e.getFieldKeys().add("entryentity.output");
        e.getFieldKeys().add("entryentity.input");
        e.getFieldKeys().add("entryentity.relation");


        e.getFieldKeys().add("processentry");
        e.getFieldKeys().add("processentry.seq");
        e.getFieldKeys().add("processentry.parent");
        e.getFieldKeys().add("processentry.operationno");
        e.getFieldKeys().add("processentry.machiningtype");
        e.getFieldKeys().add("processentry.purchaseorg");
        e.getFieldKeys().add("processentry.productionorg");
        e.getFieldKeys().add("processentry.workcenter");
        e.getFieldKeys().add("processentry.productionworkshop");

        e.getFieldKeys().add("processentry.operation");
        e.getFieldKeys().add("processentry.operationdesc");

        e.getFieldKeys().add("processentry.oprctrlstrategy");
        e.getFieldKeys().add("processentry.upperratio");
        e.getFieldKeys().add("processentry.floorratio");
        e.getFieldKeys().add("processentry.basebatchqty");

        e.getFieldKeys().add("processentry.headqty");
        e.getFieldKeys().add("processentry.headunit");
        e.getFieldKeys().add("processentry.operationqty");
        e.getFieldKeys().add("processentry.operationunit");

        e.getFieldKeys().add("processentry.issplit");
        e.getFieldKeys().add("processentry.splitqty");
        e.getFieldKeys().add("processentry.minworktime");//提前量/(天)：
        e.getFieldKeys().add("processentry.isprocessoverlap");//是否允许工序重叠或接续
        e.getFieldKeys().add("processentry.minoverlaptime");//最小重叠时间
        e.getFieldKeys().add("processentry.overlapqty");//最小重叠数量
        e.getFieldKeys().add("processentry.settlementunit");//结算单位
        e.getFieldKeys().add("processentry.settlementcoefficient");//结算单位系数
        e.getFieldKeys().add("processentry.supplier");//供应商

        e.getFieldKeys().add("processentry.entrymaterial");
        e.getFieldKeys().add("processentry.entryvaliddate");
        e.getFieldKeys().add("processentry.entryinvaliddate");


        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.resource");

        e.getFieldKeys().add("actentryentity");
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula");
        e.getFieldKeys().add("actentryentity.standardformula1");
        e.getFieldKeys().add("actentryentity.baseqty");
        e.getFieldKeys().add("actentryentity.activity");

        e.getFieldKeys().add("processentry.overlapunit");
        e.getFieldKeys().add("processentry.srcopentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataArray = e.getDataEntities();
        // The current user id is parsed to a long, and the user is loaded once and shared by every
        // route in the batch; a non-numeric id makes parseLong throw.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject obj = dataArray[i];
            // Keys not listed leave the route untouched.
            switch (e.getOperationKey()) {
                case "audit":
                    obj.set("auditor", user);
                    obj.set("audittime", new Date());
                    // Source-entry ids are filled only on audit.
                    setSrcOpEntryidValue(obj);
                    break;
                case "unaudit":

                    obj.set("auditor", null);
                    obj.set("audittime", null);
                    break;
                case "enable":

                    obj.set("canceler", null);
                    obj.set("canceltime", null);
                    break;
                case "disable":

                    obj.set("canceler", user);
                    obj.set("canceltime", new Date());
                    break;
                case "save":
                case "submit":
                    //设置分录默认生效/失效日期
                    setValidDateValue(obj);
                    // Runs after the date defaults; the sort renumbers seq, so any seq typed by
                    // the user is replaced.
                    sort(obj);//排序一下
            }
        }
    }

    /**
     * 排一下序（根据序号与父序号）
     */
    private void sort(DynamicObject obj) {
        // Routes of entity pdm_ecoroute keep their entry order and seq values.
        if (isEcoRoute(obj)) {
            return;
        }
        DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
        // After sorting by the comparator, seq is rewritten as 1..n: three rows in sorted order
        // get 1, 2 and 3, whatever seq they held before.
        objCol.sort(new ProcessRouteComparatorImpl());
        for (int i = 0; i < objCol.size(); i++) {
            objCol.get(i).set("seq", i + 1);
        }
    }

    /**
     * True only when the entity type name is exactly pdm_ecoroute.
     */
    public boolean isEcoRoute(DynamicObject route) {
        return "pdm_ecoroute".equals(route.getDataEntityType().getName());
    }

    /**
     * Fills only empty dates on each processentry row: a missing valid date becomes the current
     * time and a missing invalid date the end date from BomUtils; dates already set are kept.
     */
    public void setValidDateValue(DynamicObject obj) {
        DynamicObjectCollection processentry = obj.getDynamicObjectCollection("processentry");
        // Taken once, so every row of the route gets the same start time.
        Date currentDate = new Date();
        Date endDate = BomUtils.getEndDate();

        for (DynamicObject processEntryDO : processentry) {
            if (processEntryDO.get("entryvaliddate") == null) {
                processEntryDO.set("entryvaliddate", currentDate);
            }
            if (processEntryDO.get("entryinvaliddate") == null) {
                processEntryDO.set("entryinvaliddate", endDate);
            }
        }
    }

    /**
     * Gives each processentry row that has no source entry its own primary key as srcopentryid.
     */
    public void setSrcOpEntryidValue(DynamicObject obj) {
        DynamicObjectCollection processentry = obj.getDynamicObjectCollection("processentry");

        for (DynamicObject processEntryDO : processentry) {
            // If a row's type lacks srcopentryid, the method stops at once, leaving that row and
            // all later rows unchanged.
            if (!processEntryDO.containsProperty("srcopentryid")) {
                return;
            }
            Long srcOpEntryId = processEntryDO.getLong("srcopentryid");

            // A null or 0 value is replaced: a row with key 1001 and srcopentryid 0 ends with
            // srcopentryid 1001; nonzero values stay.
            if (srcOpEntryId == null || srcOpEntryId.equals(0L)) {
                processEntryDO.set("srcopentryid", processEntryDO.getPkValue());
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 工艺路线-版本初始化逻辑处理
        e.addValidator(new ProcessRouteSetVersionValueValidator());
        // ProcessRouteSetVersionValueValidator is added ahead of whatever the super call adds and
        // ahead of ProcessRouteValidator.
        super.onAddValidators(e);

        e.addValidator(new ProcessRouteValidator());


    }
}

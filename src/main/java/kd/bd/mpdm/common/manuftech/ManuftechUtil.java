/*
 * Shared steps for the process plan plugins. setEntityColumn adds the fields those plugins read to
 * the field keys of a prepare-properties event, and setAccountingOrg fills a default accounting
 * organization. setAccountingOrg changes the plans in memory only, so saving is left to the
 * caller.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.Arrays;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序计划（sfc_manftech、om_mfttechnics、prop_manftech、sfc_mromanuftech）插件的公共方法
 */
public class ManuftechUtil {

    /** 工序计划插件读取的表头、工序序列、工序及其作业、资源字段 */
    private static final String[] COLUMNS = ("billno,billstatus,org,accountingorg,billtype,material,qty,baseunit,baseqty,"
            + "transactiontype,processroute,programme,mftentryseq,manufactureorderid,planstarttime,planfinishtime,plantype,"
            + "parentplanid,proentryentity,proentryentity.processseq,proentryentity.processseqname,proentryentity.sourceseqid,"
            + "oprentryentity,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprstatus,oprentryentity.oprinvalid,"
            + "oprentryentity.oprqty,oprentryentity.oprstandardqty,oprentryentity.oprproductionqty,oprentryentity.oprsourceentryid,"
            + "oprentryentity.oprworkcenter,oprentryentity.oprorg,oprentryentity.oprunit,oprentryentity.oprdescription,"
            + "oprentryentity.oprctrlstrategy,oprentryentity.machiningtype,oprentryentity.headqty,oprentryentity.headunit,"
            + "oprentryentity.operationqty,oprentryentity.basebatchqty,oprentryentity.upperratio,oprentryentity.floorratio,"
            + "oprentryentity.oprplanbegintime,oprentryentity.oprplanfinishtime,oprentryentity.oprbegintime,"
            + "oprentryentity.oprfinishtime,oprentryentity.oprtotalinqty,oprentryentity.oprtotaloutqty,"
            + "oprentryentity.oprtotalsplitqty,oprentryentity.oprparentnum,oprentryentity.oprnonum,"
            + "oprentryentity.oprmodifier,oprentryentity.oprmodifytime,oprentryentity.actsubentryentity,"
            + "oprentryentity.ressubentryentity").split(",");

    /**
     * 加入工序计划插件读取的字段
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        // COLUMNS is split once when the class loads. Each call appends the whole list to the
        // event's field keys.
        e.getFieldKeys().addAll(Arrays.asList(COLUMNS));
    }

    /**
     * 设置默认核算组织：核算组织为空的工序计划取其生产组织的核算组织
     */
    public static void setAccountingOrg(DynamicObject[] plans) {
        for (DynamicObject plan : plans) {
            Long orgId = MpdmDyObjUtils.getDyObjId(plan.get("org"));
            // A plan that already has an accounting org keeps it. A plan whose org id is empty
            // according to isNotEmptyId is left without one.
            if (plan.getDynamicObject("accountingorg") == null && MpdmDyObjUtils.isNotEmptyId(orgId)) {
                // The accounting org id found for the manufacturing org is loaded from cache as a
                // bos_org object.
                plan.set("accountingorg", BusinessDataServiceHelper.loadSingleFromCache(AcctOrgUtil.getAcctOrgByMftOrg(orgId), "bos_org"));
            }
        }
    }
}

/*
 * Keeps the lot and sub-lot number of bill entry rows in step, using the lot master bd_lot keyed
 * by lot number and material master. isUseLotMainFile reads the supply chain switch lotmainfile
 * through SystemCallParamHelper. matchBillLotId changes rows in memory only.
 */
package kd.bd.mpdm.business.lotmain;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单选择批号：按批号主档（bd_lot：number、material 物料主档）回写分录的批号（lot）与子批号（batchno）
 */
public class MftOrderSelectLotMain {

    /**
     * 是否启用批号主档（供应链参数 sbs_scmcapplevelparam 的 lotmainfile）
     */
    public static boolean isUseLotMainFile() {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "lotmainfile");
    }

    /**
     * 逐行匹配：没有批号而有子批号的，取物料下编号为子批号的批号主档；有批号而没有子批号的，子批号取批号编号。
     * 不保存，由操作保存。
     */
    public static void matchBillLotId(DynamicObject[] bills, String operateKey, String entryKey) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject lot = row.getDynamicObject("lot");
                String batchNo = row.getString("batchno");
                DynamicObject material = row.getDynamicObject("materialid");
                // The lookup needs the material master id, so a row that has a batchno but lacks
                // materialid or its masterid is left unchanged.
                if (lot == null && StringUtils.isNotEmpty(batchNo) && material != null && material.getDynamicObject("masterid") != null) {
                    // The bd_lot whose number equals batchno and whose material is the row's
                    // material master is written to lot.
                    row.set("lot", BusinessDataServiceHelper.loadSingle("bd_lot", "id,number,material", new QFilter[]{
                            new QFilter("number", "=", batchNo),
                            new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue())}));
                } else if (lot != null && StringUtils.isEmpty(batchNo)) {
                    row.set("batchno", lot.getString("number"));
                }
            }
        }
    }
}

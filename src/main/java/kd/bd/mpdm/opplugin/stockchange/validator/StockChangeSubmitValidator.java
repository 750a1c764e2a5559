/*
 * Checks each submitted component list change bill row by row against the component list its stock
 * number points to. Each kind of problem is reported once per bill, with the 1-based row numbers
 * collected for it. The three lookup maps are built once for the whole batch before the loop, all
 * from the first bill's entity type name, so every bill in a call is expected to share that type.
 * Errors come from missing stock ids, component lists whose status is not C, order lines outside
 * normal business status and, when the org parameter allows it, other unaudited change bills on
 * the same stock. A demand below the quantity already consumed only gives a warning.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交组件清单变更单时校验组件清单、未审核变更单、工单行业务状态及需求数量
 */
public class StockChangeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The lists are reused for every bill and hold 1-based row numbers, except the two string
        // lists, whose bill and material numbers line up index by index with ischangedList.
        List<Integer> unauditList = new ArrayList<>();
        List<Integer> statusList = new ArrayList<>();
        List<Integer> qtyList = new ArrayList<>();
        List<Integer> ischangedList = new ArrayList<>();
        List<String> ischangedBillNoList = new ArrayList<>();
        List<String> ischangedMnoList = new ArrayList<>();
        List<Integer> stockIdList = new ArrayList<>();
        //获取单据实体属性集合
        DynamicObject[] stockChangeBills = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < this.dataEntities.length; i++) {
            stockChangeBills[i] = dataEntities[i].getDataEntity();
        }
        // Index 0 is read unguarded, so the batch must hold at least one bill; an empty batch
        // would throw ArrayIndexOutOfBoundsException here.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        //获取编码对应的组件清单
        Map<String, DynamicObject> stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        //查询所有编码关联的组件清单变更单
        Map<String, String> stockNoChangeMap = StockChangeUtils.getStockNoChangeBillnoMap(stockChangeBills, stockChangeName);
        //获取当前单据关联的组件清单变更单
        Map<String, DynamicObject> stockChangeMap = StockChangeUtils.getStockChangeMap(stockChangeBills, stockChangeName);
        for (int i = 0; i < dataEntities.length; i++) {
            // Clearing at the start of each bill keeps one bill's row numbers out of the next
            // bill's messages.
            unauditList.clear();
            statusList.clear();
            qtyList.clear();
            ischangedList.clear();
            ischangedBillNoList.clear();
            ischangedMnoList.clear();
            stockIdList.clear();
            DynamicObject manuChangeBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                String stockid = stockChangeEntry.getString("stockid");
                // A row with no stock id is only reported as missing and skips every later check.
                if (StringUtils.isEmpty(stockid)) {
                    stockIdList.add(j + 1);
                    continue;
                }
                String stockEntryid = stockChangeEntry.get("stockentryid") != null ?
                        stockChangeEntry.getString("stockentryid") : null;
                BigDecimal newdemandqty = stockChangeEntry.getBigDecimal("demandqty");
                // The component list is found by stock number; a null result is reported with the
                // not-audited message, and the quantity and order line checks below are skipped
                // for that row.
                DynamicObject stock = stockNoDymMap.get(stockChangeEntry.getString("stockno"));
                if (stock == null || !StringUtils.equals(stock.getString("billstatus"), "C")) {
                    unauditList.add(j + 1);
                }
                //该分录对应的组件清单是否存在其他未审核的组件清单变更单
                DynamicObject storedBill = stockChangeMap.get(manuChangeBill.getPkValue().toString());
                String unAuditXChangeBillno = StockChangeUtils.changeExistUnAuditChangeBillno(stockChangeEntry,
                        stockNoChangeMap);
                // Applies only when the current bill is not in stockChangeMap or has pk "0", that
                // is, it is unsaved. For example, if row 3 of a new bill shares a stock with an
                // unaudited change bill, this records row 3, that bill number and the row's
                // material number, or an empty string when the row has no material.
                if ((storedBill == null || "0".equals(manuChangeBill.getPkValue().toString())) && !kd.bos.util.StringUtils
                        .isEmpty(unAuditXChangeBillno)) {
                    ischangedList.add(j + 1);
                    ischangedBillNoList.add(unAuditXChangeBillno);
                    DynamicObject material = stockChangeEntry.getDynamicObject("materielmasterid");
                    String materialNumber = material == null ? "" : material.getString("number");
                    ischangedMnoList.add(materialNumber);
                }
                // A TRUE from checkqty marks the row for the warning below, not for an error.
                if (stock != null && (checkqty(stock, stockEntryid, newdemandqty))) {
                    qtyList.add(j + 1);
                }
                if (stock != null) {
                    DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                    // Rows whose component list has no order line get no business status check.
                    if (orderEntry != null) {
                        String bizstatus = orderEntry.getString("bizstatus");
                        if (!StringUtils.equals(bizstatus, ManuBillBizStatusEnum.NORMAL.getValue())) {
                            statusList.add(j + 1);
                        }
                    }
                }
            }
            // Lists are printed through List.toString, so rows 2 and 5 appear in the message as
            // "[2, 5]".
            if (!stockIdList.isEmpty()) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager
                        .loadKDString("第%1$s行分录的组件清单编号不存在。", "StockChangeSubmitValidator_6", "bd-mpdm-opplugin",
                                new Object[0]), stockIdList.toString()));
            }
            if (!unauditList.isEmpty()) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager
                        .loadKDString("第%1$s行对应的组件清单未审核。",
                                "StockChangeSubmitValidator_7", "bd-mpdm-opplugin", new Object[0]),
                        unauditList.toString()));
            }

            //按参数控制，存在未审核的组件清单变更单时报错
            String name = manuChangeBill.getDynamicObjectType().getName();
            // The parameter map is fetched separately for every bill from its org pk, cast to
            // Long, and its entity name, so the org must be set.
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils
                    .getPmAppParameterMap((Long) manuChangeBill.getDynamicObject("org").getPkValue(), name);
            Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftstockctrlbusexe");
            // An absent parameter counts as enabled, so the unaudited change bill error is raised
            // unless the parameter is explicitly false.
            if (isMftStockCtrlBusExe == null) {
                isMftStockCtrlBusExe = Boolean.TRUE;
            }
            if (isMftStockCtrlBusExe && !ischangedList.isEmpty()) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager
                                .loadKDString("第%1$s行对应的组件清单分录物料%2$s存在未审核的组件清单变更单%3$s。",
                                        "StockChangeSubmitValidator_8",
                                        "bd-mpdm-opplugin", new Object[0]), ischangedList.toString(),
                        ischangedMnoList.toString(), ischangedBillNoList.toString()));
            }

            //对应的工单行状态判断
            if (!statusList.isEmpty()) {
                this.addErrorMessage(
                        dataEntities[i],
                        String.format(ResManager.loadKDString(
                                        "第%1$s条分录对应的工单行，行状态须满足："
                                                + "计划状态为“下达”，"
                                                + "业务状态为“正常”。",
                                        "StockChangeSubmitValidator_11", "bd-mpdm-opplugin", new Object[0]),
                                statusList.toString()));
            }
            if (!qtyList.isEmpty() ) {
                // Unlike the other checks, this one adds a warning rather than an error.
                this.addWarningMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("第%1$s行对应的需求数量小于已领数量。",
                                        "StockChangeSubmitValidator_10",
                                        "bd-mpdm-opplugin", new Object[0]),
                                qtyList.toString()));

            }
        }
    }

    /**
     * 判断组件清单分录的需求数量是否小于已经领用数量
     */
    private Boolean checkqty(DynamicObject stock, String stockEntryid, BigDecimal newdemandqty) {
        // Finds the entry whose pk string equals stockEntryid and compares the new demand with
        // what that entry has consumed; if no entry matches, the result stays FALSE.
        DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            //若分录ID存在则校验，否则不校验
            if (StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
                BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
                BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
                BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
                // The consumed quantity is issued minus rejected plus fed. For example, issued 10,
                // rejected 2 and fed 1 give 9, so a new demand of 8 returns TRUE and 9 or more
                // returns FALSE.
                BigDecimal canqty = actissueqty.subtract(rejectedqty).add(feedingqty);
                if (newdemandqty.compareTo(canqty) < 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}

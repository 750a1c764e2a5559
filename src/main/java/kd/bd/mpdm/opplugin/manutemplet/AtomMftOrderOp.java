/*
 * Handles a production order status operation. While the transaction runs, it gathers the ids of
 * the bills being operated on and reloads those bills with OrderOpUtils.getMftOrderDataMap. It
 * then passes the reloaded map, the original entities and the "status" option variable to
 * AtomServiceUtilsOp.saveData. After the transaction, "transmit" starts the automatic begin-work
 * service. "shut" and "calmaterial" work out which entries need cost recalculation, report any
 * close errors that validation left in option variables, and publish an "auditCalMaterial" event
 * with a JSON parameter map.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * @Description: 工单状态操作插件
 */
public class AtomMftOrderOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AtomMftOrderOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The "status" variable carries the target status key; saveData needs it to decide how to
        // update each bill.
        String key = getOption().getVariableValue("status");

        DynamicObject[] dataEntities = e.getDataEntities();

        logger.info("开始修改工单状态：" + key);

        // A set is used so that a bill appearing twice in the operation is queried only once.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject mftorder : dataEntities) {
            ids.add(mftorder.getLong("id"));
        }

        String entityNum = billEntityType.getName();

        // 获取工单集合
        long start = System.currentTimeMillis();
        // Gives a map from bill id to a freshly loaded bill of the operation's entity. saveData
        // receives this map together with the operation's own entities, so the load must come
        // first.
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(ids, entityNum);
        long end = System.currentTimeMillis();
        logger.info("save query data:" + (end - start));

        start = System.currentTimeMillis();
        AtomServiceUtilsOp.saveData(orderMap, dataEntities, key, getOption(), entityNum);
        end = System.currentTimeMillis();
        logger.info("save  data:" + (end - start));
        logger.info("修改工单状态完成：" + key);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The helper decides which fields the operation loads, so the fields read later in this
        // class depend on it.
        AtomServiceUtilsOp.setEntityColumn(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 下达操作触发分录自动报开工
        if ("transmit".equals(operationKey)) {
            // 走自动报开工服务
            String entityNum = billEntityType.getName();
            // Only "transmit" triggers automatic begin-work, and it runs on the entities as they
            // stand after the transaction.
            AtomServiceUtilsOp.transBeginWork(e.getDataEntities(), getOption(), entityNum);
        }
        if ("shut".equals(operationKey) || "calmaterial".equals(operationKey)) {

            // Defaults to empty so the indexOf test below works when the variable is absent. The
            // test matches whole "@@@"-separated ids in the raw text.
            String forceclose = "";
            if (getOption().containsVariable("forceclose")) {
                forceclose = getOption().getVariableValue("forceclose");
            }

            Set<String> orderids = new HashSet<>(16);

            Set<String> successEntryids;
            String selectRowStr = getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:" + selectRowStr);
            // Parses the selected rows from "operateOption", which the validator fills with every
            // "C" product-type row when the caller sent none. The result is a set of entry ids.
            Set<String> orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
            logger.info("工单关闭，ID集合" + orderEntryids);
            successEntryids = new HashSet<>(orderEntryids.size());
            for (DynamicObject dynamicObject : e.getDataEntities()) {
                // Every bill id is collected, even for bills where no entry is selected.
                orderids.add(dynamicObject.getPkValue().toString());
                //所有单据分录
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entryrow : entry) {
                    String entryid = entryrow.getPkValue().toString();
                    //在选中的分录里，而且没被强制关闭--重新计算成本
                    if (orderEntryids.contains(entryid) && ("@@@" + forceclose + "@@@").indexOf("@@@" + entryid + "@@@") < 0) {
                        successEntryids.add(entryid);
                    }
                }
            }
            logger.info("工单关闭后调用标准成本计算服务begin，successEntryids集合" + successEntryids);
            // When "autoclose" is present, it replaces the selection-based set entirely. Empty
            // pieces from leading or doubled separators are skipped, so "5@@@@@@6" yields {5, 6}.
            if (getOption().containsVariable("autoclose")) {
                successEntryids = new HashSet<>(16);
                String autoclose = getOption().getVariableValue("autoclose");
                String[] split = autoclose.split("@@@");
                for (String entryid : split) {
                    if (StringUtils.isNotEmpty(entryid)) {
                        successEntryids.add(entryid);
                    }
                }
                logger.info("工单关闭存在多行主产品关闭，successEntryids集合" + successEntryids);
            }
            // Close errors are reported whether or not a cost calculation is triggered below.
            showError("valclose");
            showError("tplvalclose");
            // The event is published only when at least one entry survives the filtering.
            if (!successEntryids.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(16);
                calparam.put("orderentryids", successEntryids);
                calparam.put("orderids", orderids);
                calparam.put("operate", operationKey);
                if ("shut".equals(operationKey)) {
                    calparam.put("iscloseorder", "1");
                } else if ("calmaterial".equals(operationKey)) {
                    calparam.put("iscloseorder", "0");
                }
                calparam.put("isautocal", "1");
                calparam.put("isautoflag", "1");
                // If the caller passed no "operatePageId", the pageId defaults to "0".
                String pageId = getOption().getVariableValue("operatePageId", "0");
                calparam.put("pageId", pageId);
                calparam.put("appId", "mpdm");
                // modetype is 1 for pom_mftorder and 2 for other entities. The later checks
                // override it with 7 for pom_mroorder and 9 for prop_mftorder, so their order
                // decides the final value.
                calparam.put("modetype", "1");
                if (!"pom_mftorder".equals(billEntityType.getName())) {
                    calparam.put("modetype", "2");
                }
                if ("pom_mroorder".equals(billEntityType.getName())) {
                    calparam.put("modetype", "7");
                }
                if ("prop_mftorder".equals(billEntityType.getName())) {
                    calparam.put("modetype", "9");
                }
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
            }
        }
    }

    /**
     * Reads a JSON array of objects with id, billno and msg from the named option variable. Each
     * object becomes an error entry on operationResult, keyed by its id, with the message
     * "billno：msg". An absent or empty variable adds nothing.
     */
    private void showError(String closeflag) {
        if (getOption().containsVariable(closeflag)) {
            String valclose = getOption().getVariableValue(closeflag);
            if (StringUtils.isNotEmpty(valclose)) {
                JSONArray parseArray = JSONArray.parseArray(valclose);
                for (int i = 0; i < parseArray.size(); i++) {
                    JSONObject obj = (JSONObject) parseArray.get(i);
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AtomMftOrderOp", ErrorLevel.Error, obj.get("id"));
                    String billno = obj.get("billno").toString();
                    errorInfo.setMessage(billno + "：" + obj.get("msg").toString());
                    errorInfo.setTitle(ResManager.loadKDString("工单关闭", "AtomMftOrderOp_0", "bd-mpdm-opplugin", new Object[0]));
                    operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }
}

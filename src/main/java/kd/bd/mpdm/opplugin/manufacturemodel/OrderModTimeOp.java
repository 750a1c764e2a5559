/*
 * Writes one date, passed in the option variable "modCloseTimeOp", into the order rows listed in
 * "toBeModEntrysIds"; the operation key picks the field: close time, transmit time, begin book
 * date or close book date. The two validators registered in onAddValidators check the orders, and
 * onPreparePropertys loads the fields read and written here. For a close-time change, the close
 * book date is recomputed through OrderBookDateService from organisation book dates and the row's
 * old book date. For a transmit-time change, the start work time is set as well when the order's
 * transaction type has transmitbeginwork. All changed orders are then written with
 * SaveServiceHelper.update.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModBookDateVal;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModTimeVal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 生产工单修改关闭时间、下达时间、开始/关闭开帐日期操作插件
 **/
public class OrderModTimeOp extends AbstractOperationServicePlugIn {

    /**
     * 提前加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        super.onPreparePropertys(preparePropertysEventArgs);
        // Loads the header and row fields this plugin reads or writes and passes to the book-date
        // services, including pid as the relation field.
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity");
        preparePropertysEventArgs.getFieldKeys().add("billstatus");
        preparePropertysEventArgs.getFieldKeys().add("billno");
        preparePropertysEventArgs.getFieldKeys().add("transactiontype");
        preparePropertysEventArgs.getFieldKeys().add("auditdate");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.seq");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.producttype");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.closetime");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.transmittime");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.beginbookdate");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.closebookdate");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.inwardept");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.bizstatus");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.taskstatus");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.planstatus");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.startworktime");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.endworktime");
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.transmittime");

        // 关联字段
        preparePropertysEventArgs.getFieldKeys().add("treeentryentity.pid");
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered on the same operation, so they check the orders before
        // the transaction step runs.
        e.addValidator(new OrderModTimeVal());
        e.addValidator(new OrderModBookDateVal());
    }

    /**
     * 开始事务操作时的处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The operation key selects the branch in the switch below; any other key changes no
        // field.
        String opKey = e.getOperationKey();
        // 需要保存的单据行
        String toBeModEntrysIdsStr = this.getOption().getVariableValue("toBeModEntrysIds");
        // When the option is blank, nothing is changed, saved or shown.
        if (StringUtils.isNotBlank(toBeModEntrysIdsStr)) {
            // Row ids arrive as a JSON array of strings; they are compared as text against each
            // row's primary key and parsed to Long for the service queries.
            List<String> toBeModEntrysIds = JSONArray.parseArray(toBeModEntrysIdsStr, String.class);
            // 修改后的时间
            String dateValue = this.getOption().getVariableValue("modCloseTimeOp");
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                // An empty value leaves date null, so the selected field is cleared rather than
                // left as it was.
                if (StringUtils.isNotEmpty(dateValue)) {
                    date = sf.parse(dateValue);
                }
            } catch (ParseException error) {
                // A value not in the "yyyy-MM-dd HH:mm:ss" pattern stops the whole operation with
                // a business exception.
                throw new KDBizException(ResManager.loadKDString("生产工单修改关闭时间/下达时间数据转换异常，操作终止。",
                    "OrderModTimeOp_0", "bd-mpdm-opplugin", new Object[] {}));
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            dataEntities[0].getDataEntityType().getName();
            // 交易类型是否下达即开工
            Map<Long, Boolean> transactiontypeMap = this.getTransactiontype(dataEntities);
            // The flag is false and never reassigned, so the book dates below always come from the
            // branch that compares with the old book date.
            boolean bookDateEqualsBizDate = false;
            Map<Long, Date> productOrgAndBookDateMap = null;
            // Starts empty and is handed to queryBookDateWithCompare as it is.
            Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
            // 需要用到开帐日期
            if (!bookDateEqualsBizDate
                && (StringUtils.equals("modclosetimeop", opKey) || StringUtils.equals("modtransmittimeop", opKey))) {
                Set<Long> entryIds = new HashSet<>(10);
                for (String entryId : toBeModEntrysIds) {
                    // A non-numeric id throws NumberFormatException here.
                    entryIds.add(Long.parseLong(entryId));
                }
                DynamicObject[] manuBills = OrderCommonService.queryManuBills(entryIds, billEntityType.getName());
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, manuBills);
                // Only productOrgAndBookDateMap is kept; for the two book-date keys it stays null.
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            }

            /*
             * <mtffrmorderentryid,bookdate>，提前从单据中获取行Id和开帐日期的关系
             */
            Map<Long, Date> mainProIdAndBookDateMaps = new HashMap<>(16);
            // The old book dates are read before any row is changed: closebookdate for a
            // close-time change and beginbookdate for a transmit-time change. For other keys the
            // map stays empty.
            if ("modclosetimeop".equals(opKey)) {
                mainProIdAndBookDateMaps = OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities, "closebookdate");
            } else if ("modtransmittimeop".equals(opKey)) {
                mainProIdAndBookDateMaps = OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities, "beginbookdate");
            }
            for (DynamicObject manubill : dataEntities) {
                DynamicObjectCollection dynamicObjectCollection =
                    manubill.getDynamicObjectCollection("treeentryentity");
                DynamicObject transactiontype = (DynamicObject)manubill.get("transactiontype");
                // An order without a transaction type gets id 0, which getTransactiontype never
                // adds, so such orders never get a start work time.
                Long transactiontypeId = transactiontype == null ? 0 : transactiontype.getLong("id");
                for (DynamicObject entry : dynamicObjectCollection) {
                    Date oldBookDate = null;
                    // 需要更改的行才做改变
                    String pkValue = entry.getPkValue().toString();
                    // Each row is compared with every listed id; a duplicate id simply applies the
                    // same value again.
                    for (String toBeModEntrysId : toBeModEntrysIds) {
                        if (StringUtils.equals(pkValue, toBeModEntrysId)) {
                            DynamicObject entryTemp = null;
                            switch (opKey) {
                                case "modclosetimeop": {
                                    //查主产品的开帐日期Map集合，
                                    oldBookDate = mainProIdAndBookDateMaps.get(entry.getLong("id"));
                                    entry.set("closetime", date);
                                    Date closeBookDate = null;
                                    if (bookDateEqualsBizDate) {
                                        closeBookDate = date;
                                        // 去掉时分秒
                                        entry.set("closebookdate", closeBookDate != null ? DateUtils.getShortDate(closeBookDate) : null);
                                    } else {
                                        // The matched row and the old book date are passed to
                                        // queryBookDateWithCompare along with the new close time
                                        // and the field name "closebookdate".
                                        entryTemp = OrderCommonService.matchEntryInfo(entry, dynamicObjectCollection);
                                        closeBookDate =
                                            OrderBookDateService.queryBookDateWithCompare(manubill, entryTemp,
                                                productOrgAndBookDateMap, maxInvOrgAndBookDateMap, date, "closebookdate",
                                                true, oldBookDate, false);
                                        // A null result leaves the previous closebookdate, while
                                        // closetime has already been changed above.
                                        if (null != closeBookDate) {
                                            // 去掉时分秒
                                            entry.set("closebookdate", closeBookDate != null ? DateUtils.getShortDate(closeBookDate) : null);
                                        }
                                    }
                                    break;
                                }
                                case "modtransmittimeop": {
                                    entry.set("transmittime", date);
                                    // containsKey is checked first so that get cannot return null
                                    // for unboxing; for example, a type with transmitbeginwork
                                    // true also sets startworktime to the new transmit time.
                                    if (transactiontypeMap.containsKey(transactiontypeId)
                                        && transactiontypeMap.get(transactiontypeId)) {
                                        entry.set("startworktime", date);
                                    }
                                    break;
                                }
                                // The book-date keys write the date with its time part removed and
                                // do not recompute anything.
                                case "modbeginbookdateop":
                                    // 去掉时分秒
                                    entry.set("beginbookdate", date != null ? DateUtils.getShortDate(date) : null);
                                    break;
                                case "modclosebookdateop":
                                    // 去掉时分秒
                                    entry.set("closebookdate", date != null ? DateUtils.getShortDate(date) : null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Every loaded order is updated, including those whose rows were not in the list.
            SaveServiceHelper.update(dataEntities);
            OperationResult result = this.getOperationResult();
            // The result message is shown only when the operation result reports success.
            if (result.isSuccess()) {
                result.setShowMessage(true);
            }
        }
    }

    /**
     * 返回传入单据的交易类型id与是否下达即开工的map集合
     *
     * @param dataEntities 生产工单
     * @return <交易类型id, 是否下达即开工>
     */
    private Map<Long, Boolean> getTransactiontype(DynamicObject[] dataEntities) {
        Map<Long, Boolean> transactiontypeMap = new HashMap<>(16);
        // Distinct ids are collected so that each transaction type is fetched once.
        Set<Object> transactionIds = new HashSet<>(16);
        for (DynamicObject bill : dataEntities) {
            DynamicObject transactiontype = (DynamicObject)bill.get("transactiontype");
            if (transactiontype != null) {
                transactionIds.add(transactiontype.getLong("id"));
            }
        }
        Map<Object, DynamicObject> transactionTypes = TransactionTypeQueryHelper.getDataCacheBySet(transactionIds);
        for (Entry<Object, DynamicObject> entry : transactionTypes.entrySet()) {
            DynamicObject trans = entry.getValue();
            // Keys come from each fetched type's own id, so a type that the helper does not return
            // is simply absent from the map.
            transactiontypeMap.put(trans.getLong("id"), trans.getBoolean("transmitbeginwork"));
        }
        return transactiontypeMap;
    }

}

/*
 * Validates a request to change the close time, transmit time, begin book date or close book date
 * of manufacture order entries, then tells the later operation step which entries may be changed.
 * It reads two option variables: a date string, and a serialized list of selected rows. The
 * selected rows are matched to the bills being validated. A check chosen by the operation key adds
 * failures to modTimeRowsMap. Each bill's treeentryentity entries are then walked: a failing entry
 * becomes an error on its bill, and a passing one has its id written back to the
 * "toBeModEntrysIds" option variable.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts;
import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 修改关闭时间、下达时间、开始日期、完工日期时的校验类
 */
public class OrderModTimeVal extends AbstractValidator {

    /**
     * The caller must set "modCloseTimeOp" and "billAndSelectRowMapList" before this runs, and
     * read "toBeModEntrysIds" afterwards.
     */
    @Override
    public void validate() {
        // Collects the ids of entries that passed, across all bills; it is serialized at the end.
        List<String> toBeModEntrysIds = new ArrayList<>(10);
        String toBeModEntrysIdsStr = "";
        // Stays empty when no selected row matches a bill, so every later lookup finds nothing and
        // no entry is flagged or passed.
        Map<String, Set<ModTimeRowInfo>> modTimeRowsMap = new HashMap<>(16);
        //日期时间数据
        String dateValue = getOption().getVariableValue("modCloseTimeOp");
        // The date string must match this pattern exactly; otherwise parse throws and the catch
        // below ends the operation.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //单据主键、序号、单据分录主键、日期时间信息json map列表
        String billAndSelectRowMapListStr = getOption().getVariableValue("billAndSelectRowMapList");
        String operatekey = getOperateKey();
        String entityId = getEntityKey();
        try {
            // Stays null when the date variable is empty, and the checks receive that null as the
            // new value.
            Date fillDate = null;
            if (StringUtils.isNotEmpty(dateValue)) {
                //待修改时间
                fillDate = sf.parse(dateValue);
            }
            //选中行信息的封装类列表
            List<ModTimeRowInfo> billAndSelectRows = MftOrderModTimeUtils.modTimeRowsMapTransStringToMap(billAndSelectRowMapListStr);
            //将选中行与单据进行匹配，封装成单据分录对列表
            List<FormMapInfo> billAndSelectRowMapList = MftOrderModTimeUtils.selectsToBillAndSelectRowMapList(billAndSelectRows, dataEntities);
            // handleMatchModTimeRows is only called when at least one selected row matched a bill.
            if (billAndSelectRowMapList.size() > 0) {
                modTimeRowsMap = MftOrderModTimeUtils.handleMatchModTimeRows(billAndSelectRowMapList);
            }
            //单据DynamicObject列表
            List<DynamicObject> billList = new ArrayList<>(10);
            // Bills are taken in the order of the matched pairs, for the close and transmit time
            // checks.
            for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
                billList.add(formMapInfo.getBills());
            }
            // Only rows under the "modTimeHandleRows" key are checked and matched to entries
            // below; a missing key gives an empty set.
            Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.getOrDefault("modTimeHandleRows", new HashSet<>(16));
            Set<Long> mftEntryIds = new HashSet<>(16);
            // Entry ids arrive as strings; Long.valueOf throws NumberFormatException on
            // non-numeric text, which the catch below does not handle.
            for (ModTimeRowInfo billAndSelectRow : modTimeHandleRows) {
                String entryId = billAndSelectRow.getEntryId();
                mftEntryIds.add(Long.valueOf(entryId));

            }
            String mftOrderEntity = getEntityKey();
            // Looked up for all operations, but only the blank begin book date check below reads
            // this entry-id-to-date map.
            Map<Long, Date> mftEntryId_minInvBookDateMap = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(false, mftOrderEntity, mftEntryIds);
            // Selects which entries of modTimeRowsMap count as errors for this operation; an
            // unknown operation key leaves it null.
            String[] checkRowsName = null;
            switch (operatekey) {
                case "modclosetimeop":
                    //关闭时间校验的列表
                    checkRowsName = MftOrderModTimeConsts.getCloseTimeRowName();
                    //封装业务状态不符合条件的错误信息
                    modTimeRowsMap = MftOrderModTimeUtils.checkCloseBizStatusFails(modTimeRowsMap, billAndSelectRowMapList);
                    //校验选中行是否符合关闭时间修改规则封装的错误信息校验
                    modTimeRowsMap = MftOrderModTimeUtils.checkCloseTime(modTimeRowsMap, modTimeHandleRows, billList, fillDate);
                    break;
                case "modtransmittimeop":
                    // The row-name set depends on the entity. "prop_mftorder" is compared ignoring
                    // case, the other two exactly, and any other entity leaves checkRowsName null.
                    if("pom_mftorder".equals(entityId)){
                        checkRowsName = MftOrderModTimeConsts.getTransmitTimeRowName();
                    }else if("om_mftorder".equals(entityId)){
                        checkRowsName = MftOrderModTimeConsts.getOmTransmitTimeRowName();
                    }else if(StringUtils.equalsIgnoreCase("prop_mftorder",entityId)){
                        checkRowsName = MftOrderModTimeConsts.getPropTransmitTimeRowName();
                    }
                    //封装业务状态不符合条件的错误信息
                    modTimeRowsMap = MftOrderModTimeUtils.checkTransmitBizStatusFails(modTimeRowsMap, billAndSelectRowMapList);
                    //校验选中行是否符合下达时间修改规则封装的错误信息校验
                    modTimeRowsMap = MftOrderModTimeUtils.checkTransmitTime(modTimeRowsMap, modTimeHandleRows, billList, fillDate,entityId);
                    break;
                case "modbeginbookdateop":
                    //选中分录id集合
                    Set<Long> modEntrysLongIds = new HashSet<>(16);
                    // Converts the selected entry ids to longs to query the owning orders and
                    // build organisation-to-date maps from them.
                    for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
                        //分录id
                        modEntrysLongIds.add(Long.parseLong(modTimeRowInfo.getEntryId()));
                    }
                    //根据选中分录ID集合得到对应生产订单
                    DynamicObject[] manuBills = OrderCommonService.queryManuBills(modEntrysLongIds, entityId);
                    //组织日期映射
                    Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(modEntrysLongIds, manuBills);
                    //生产组织与日期映射
                    Map<Long, Date> productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                    //暂时传入空map
                    Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap(1);
                    // The begin check returns an updated map. The blank-value check that follows
                    // is called for its effect on modTimeRowsMap, since its result is not
                    // assigned.
                    checkRowsName = MftOrderModTimeConsts.getBeginbookdateCheckRowsName();
                    //封装校验不通过的错误信息
                    modTimeRowsMap = MftOrderModTimeUtils.checkBeginBookTimeFails(modTimeRowsMap, billAndSelectRowMapList, fillDate, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);
                    //封装空值的错误信息
                    MftOrderModTimeUtils.checkBlankBeginBookTimeFails(modTimeRowsMap, billAndSelectRowMapList, fillDate, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, mftEntryId_minInvBookDateMap);
                    break;
                case "modclosebookdateop":
                    //选中分录id集合
                    Set<Long> closeEntryIds = new HashSet<>(16);
                    // Mirrors the begin book date branch, but without the blank-value check or the
                    // inventory book date map.
                    for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
                        //分录id
                        closeEntryIds.add(Long.parseLong(modTimeRowInfo.getEntryId()));
                    }
                    //根据选中分录ID集合得到对应生产订单
                    DynamicObject[] manuBill = OrderCommonService.queryManuBills(closeEntryIds, entityId);
                    //组织日期映射
                    Map<String, Map<Long, Date>> orgMap = OrderBookDateService.makeupOrgDates(closeEntryIds, manuBill);
                    //生产组织与日期映射
                    Map<Long, Date> closeProductOrgAndBookDateMap = orgMap.get("productOrgAndBookDateMap");
                    //暂时传入空map
                    Map<Long, Date> closeMaxInvOrgAndBookDateMap = new HashMap(1);
                    checkRowsName = MftOrderModTimeConsts.getClosebookdateCheckRowsName();
                    //封装校验不通过的错误信息
                    modTimeRowsMap = MftOrderModTimeUtils.checkCloseBookTimeFails(modTimeRowsMap, billAndSelectRowMapList, fillDate, closeProductOrgAndBookDateMap, closeMaxInvOrgAndBookDateMap);
                    break;
            }

            // Walks every entry of every bill, not just the selected ones; entries with no
            // matching handle row are neither flagged nor passed.
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                String billPkValue = bill.getPkValue().toString();
                /**原生产订单分录**/
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                    // Created per entry, so each failing entry adds its own error message to the
                    // bill.
                    StringBuffer billErrorInfo = new StringBuffer();
                    List<String> billToBeModEntrysIds = new ArrayList<>(10);
                    String billEntryId = mftOrderEntry.getPkValue().toString();
                    //匹配单据id和分录id找到ModTimeRowInfo行信息
                    ModTimeRowInfo modTimeRowInfo = null;
                    // The labelled block lets the inner loop stop at the first row with the same
                    // bill key and entry id. Because the rows sit in a Set, "first" among
                    // duplicates follows the set's iteration order.
                    findRow:
                    {
                        // A blank bill key or entry id skips the search, leaving modTimeRowInfo
                        // null.
                        if (StringUtils.isNotBlank(billPkValue) && StringUtils.isNotBlank(billEntryId)) {
                            for (ModTimeRowInfo row : modTimeHandleRows) {
                                String pkValueInRow = row.getPkValue();
                                String entryIdInRow = row.getEntryId();
                                if (StringUtils.equals(billPkValue, pkValueInRow) && StringUtils.equals(billEntryId, entryIdInRow)) {
                                    modTimeRowInfo = row;
                                    break findRow;
                                }
                            }
                        }
                    }
                    if (null != modTimeRowInfo) {
                        //单据分录序号
                        int seq = modTimeRowInfo.getSeq();
                        //拼接错误信息集合
                        String rowErrorInfo = MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(modTimeRowInfo, modTimeRowsMap, checkRowsName);
                        if (StringUtils.isNotBlank(rowErrorInfo)) {
                            //第多少行
                            String info = String.format(ResManager.loadKDString("第%1$s行%2$s", "OrderModTimeVal_3", "bd-mpdm-opplugin", new Object[0]), seq + 1, rowErrorInfo);
                            billErrorInfo.append(info);
                        } else {
                            // Held in a per-entry list and merged into the overall list only if
                            // this entry produced no error.
                            billToBeModEntrysIds.add(billEntryId);
                        }
                    }
                    //录入错误信息
                    if (StringUtils.isNotBlank(billErrorInfo)) {
                        // The error is tied to the whole bill, while the bill's other passing
                        // entries are still added to the list.
                        this.addErrorMessage(extendedDataEntity, billErrorInfo.toString());
                    } else {
                        toBeModEntrysIds.addAll(billToBeModEntrysIds);
                    }
                }
            }
            //将待修改分录id写入option变量
            if (toBeModEntrysIds.size() > 0) toBeModEntrysIdsStr = SerializationUtils.toJsonString(toBeModEntrysIds);
            // Always written: a JSON array of ids when any entry passed, otherwise an empty
            // string.
            getOption().setVariableValue("toBeModEntrysIds", toBeModEntrysIdsStr);
        } catch (ParseException e) {
            // A malformed date string stops the whole operation with one business exception rather
            // than per-row errors.
            throw new KDBizException(ResManager.loadKDString("生产工单修改关闭时间/下达时间数据转换异常，操作终止。", "OrderModTimeVal_1", "bd-mpdm-opplugin", new Object[0]));
        }
    }

}

/*
 * Checks changes to close time, transmit time and begin or close book dates on manufacturing order
 * entries. Selected rows arrive as JSON, become ModTimeRowInfo objects and are grouped with their
 * bill as FormMapInfo. Each check adds failing rows to a shared map under its constant name and
 * returns that same map, so callers can chain checks. checkCloseTimeEntryErrorInfo then turns the
 * names recorded for a row into messages through MESSAGES. A row is tied to a bill entry by
 * comparing the text of the bill id and of the entry ids in treeentryentity.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.BEGIN_BOOK_AFTER_CLOSE_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.BEGIN_BOOK_BLANK_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.BEGIN_BOOK_CLOSED_PERIOD_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_BIZ_STATUS_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_BOOK_BEFORE_BEGIN_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_BOOK_CLOSED_PERIOD_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_BOOK_STATUS_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_TIME_BLANK_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.CLOSE_TIME_EARLY_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.TRANSMIT_STATUS_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.TRANSMIT_TIME_BLANK_FAILS;
import static kd.bd.mpdm.common.mftorder.consts.MftOrderModTimeConsts.TRANSMIT_TIME_LATE_FAILS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单修改关闭时间、下达时间、开工/关闭记账日期：选中行（单据主键、分录主键、分录序号的 json 列表）与单据
 * 匹配，各校验把不通过的选中行记在 MftOrderModTimeConsts 的校验名称下，再按名称拼接每行的错误信息。
 */
public class MftOrderModTimeUtils {

    /** 待处理的选中行 */
    private static final String HANDLE_ROWS = "modTimeHandleRows";

    /** 业务状态：关闭 */
    private static final String CLOSED = "C";

    /**
     * Maps each check name to its localized message; every name passed to check in this class has
     * an entry here.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>(16);

    static {
        MESSAGES.put(CLOSE_BIZ_STATUS_FAILS, ResManager.loadKDString("业务状态不为关闭，不允许修改关闭时间。", "MftOrderModTimeUtils_0", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(CLOSE_TIME_BLANK_FAILS, ResManager.loadKDString("关闭时间不能为空。", "MftOrderModTimeUtils_1", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(CLOSE_TIME_EARLY_FAILS, ResManager.loadKDString("关闭时间不能早于下达、开工、完工时间。", "MftOrderModTimeUtils_2", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(TRANSMIT_STATUS_FAILS, ResManager.loadKDString("计划状态不为下达或业务状态为关闭，不允许修改下达时间。", "MftOrderModTimeUtils_3", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(TRANSMIT_TIME_BLANK_FAILS, ResManager.loadKDString("下达时间不能为空。", "MftOrderModTimeUtils_4", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(TRANSMIT_TIME_LATE_FAILS, ResManager.loadKDString("下达时间不能晚于开工、关闭时间。", "MftOrderModTimeUtils_5", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(BEGIN_BOOK_CLOSED_PERIOD_FAILS, ResManager.loadKDString("开工记账日期不能早于组织当前记账期间。", "MftOrderModTimeUtils_6", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(BEGIN_BOOK_AFTER_CLOSE_FAILS, ResManager.loadKDString("开工记账日期不能晚于关闭记账日期。", "MftOrderModTimeUtils_7", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(BEGIN_BOOK_BLANK_FAILS, ResManager.loadKDString("已开工或存在下游库存单据，开工记账日期不能为空。", "MftOrderModTimeUtils_8", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(CLOSE_BOOK_STATUS_FAILS, ResManager.loadKDString("业务状态不为关闭，不允许修改关闭记账日期。", "MftOrderModTimeUtils_9", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(CLOSE_BOOK_CLOSED_PERIOD_FAILS, ResManager.loadKDString("关闭记账日期不能早于组织当前记账期间。", "MftOrderModTimeUtils_10", "bd-mpdm-business", new Object[0]));
        MESSAGES.put(CLOSE_BOOK_BEFORE_BEGIN_FAILS, ResManager.loadKDString("关闭记账日期不能早于开工记账日期。", "MftOrderModTimeUtils_11", "bd-mpdm-business", new Object[0]));
    }

    /**
     * 选中行：json 数组 [{pkValue, entryId, seq}]，seq 从 0 起；为空时为空列表
     */
    public static List<ModTimeRowInfo> modTimeRowsMapTransStringToMap(String json) {
        // Blank or null JSON gives a new, mutable empty list instead of a parse.
        return StringUtils.isBlank(json) ? new ArrayList<>() : JSON.parseArray(json, ModTimeRowInfo.class);
    }

    /**
     * 将选中行与单据匹配：每张有选中分录的单据一项，匹配不到单据分录的行丢弃
     */
    public static List<FormMapInfo> selectsToBillAndSelectRowMapList(List<ModTimeRowInfo> rows, ExtendedDataEntity[] dataEntities) {
        List<FormMapInfo> list = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Each bill scans every row, so work grows with bills times rows. A row is kept when
            // its pkValue equals the bill id and its entryId names an entry of that bill.
            List<ModTimeRowInfo> billRows = rows.stream().filter(row -> entryOf(bill, row) != null).collect(Collectors.toList());
            // Bills with no matching rows are left out, so the list can be shorter than
            // dataEntities.
            if (!billRows.isEmpty()) {
                list.add(new FormMapInfo(bill, billRows));
            }
        }
        return list;
    }

    /**
     * 新的校验结果：待处理的选中行（modTimeHandleRows）为全部匹配的行
     */
    public static Map<String, Set<ModTimeRowInfo>> handleMatchModTimeRows(List<FormMapInfo> list) {
        // Rows from all bills are merged into one set under modTimeHandleRows, and the returned
        // map can then be passed to the checks to collect failures.
        Set<ModTimeRowInfo> rows = new HashSet<>(16);
        list.forEach(info -> rows.addAll(info.getRows()));
        Map<String, Set<ModTimeRowInfo>> map = new HashMap<>(16);
        map.put(HANDLE_ROWS, rows);
        return map;
    }

    /**
     * 工单分录 -> 下游库存单据（领料、补料、退料；委外工单为委外领料、补料、退料）表头记账日期 bookdate 的最大或
     * 最小值；下游分录 billentry.manuentryid 为工单分录。没有下游单据的分录不在结果中。
     */
    public static Map<Long, Date> getMaxOrMinInvBookDateMap(boolean isMax, String orderEntity, Set<Long> orderEntryIds) {
        Map<Long, Date> bookDates = new HashMap<>(16);
        // There is one query per downstream inventory entity that EntityNameUtils gives for this
        // order entity, and results from all of them merge into one map.
        for (String invEntity : EntityNameUtils.getInvEntityNames(orderEntity)) {
            for (DynamicObject row : QueryServiceHelper.query(invEntity, "billentry.manuentryid manuentryid,bookdate",
                    new QFilter[]{new QFilter("billentry.manuentryid", "in", orderEntryIds)})) {
                // Rows without bookdate are ignored, so an entry whose downstream records all lack
                // bookdate is absent from the result.
                if (row.getDate("bookdate") != null) {
                    // merge keeps the later date when isMax is true, else the earlier. Example:
                    // dates 3rd and 7th give the 7th for max and the 3rd for min; equal dates keep
                    // the new one, which is the same day.
                    bookDates.merge(row.getLong("manuentryid"), row.getDate("bookdate"),
                            (a, b) -> (isMax ? a.after(b) : a.before(b)) ? a : b);
                }
            }
        }
        return bookDates;
    }

    /**
     * 业务状态不为关闭的行不能修改关闭时间
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseBizStatusFails(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list) {
        // Closed means bizstatus "C"; a null status counts as not closed and fails.
        return check(map, list, CLOSE_BIZ_STATUS_FAILS, (bill, entry) -> !CLOSED.equals(entry.getString("bizstatus")));
    }

    /**
     * 关闭时间不能为空，也不能早于下达、开工、完工时间
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseTime(Map<String, Set<ModTimeRowInfo>> map, Set<ModTimeRowInfo> rows,
                                                                  List<DynamicObject> bills, Date fillDate) {
        // Every row is paired with every bill; entryOf then drops pairs whose bill id differs, so
        // each row is checked against its own bill only.
        List<FormMapInfo> list = toForms(rows, bills);
        // A null fillDate marks every matched row as blank and turns off the ordering check below,
        // so a row gets at most one of these two failures.
        check(map, list, CLOSE_TIME_BLANK_FAILS, (bill, entry) -> fillDate == null);
        // Missing transmit, start or end times never fail, because after ignores null, and equal
        // times pass. Example: close on the 5th with start on the 7th fails; close on the 7th with
        // start on the 5th passes.
        return check(map, list, CLOSE_TIME_EARLY_FAILS, (bill, entry) -> fillDate != null && (after(entry.getDate("transmittime"), fillDate)
                || after(entry.getDate("startworktime"), fillDate) || after(entry.getDate("endworktime"), fillDate)));
    }

    /**
     * 计划状态不为下达或业务状态为关闭的行不能修改下达时间
     */
    public static Map<String, Set<ModTimeRowInfo>> checkTransmitBizStatusFails(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list) {
        // A row fails when its plan status is not the TRANSMIT value or when it is closed, even if
        // transmitted.
        return check(map, list, TRANSMIT_STATUS_FAILS, (bill, entry) -> !ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(entry.getString("planstatus"))
                || CLOSED.equals(entry.getString("bizstatus")));
    }

    /**
     * 下达时间不能为空，不能晚于关闭时间；事务类型不是下达即开工时也不能晚于开工时间（下达即开工时开工时间随下达时间修改）
     */
    public static Map<String, Set<ModTimeRowInfo>> checkTransmitTime(Map<String, Set<ModTimeRowInfo>> map, Set<ModTimeRowInfo> rows,
                                                                     List<DynamicObject> bills, Date fillDate, String entityId) {
        List<FormMapInfo> list = toForms(rows, bills);
        // As with close time, a null fillDate marks every row as blank and the check below then
        // never fails.
        check(map, list, TRANSMIT_TIME_BLANK_FAILS, (bill, entry) -> fillDate == null);
        // && binds tighter than ||, so the start time check applies only when the transaction type
        // lacks transmitbeginwork or is missing. Example: transmit 8th with close 6th fails;
        // transmit 8th with start 6th fails only when that check applies.
        return check(map, list, TRANSMIT_TIME_LATE_FAILS, (bill, entry) -> fillDate != null && (after(fillDate, entry.getDate("closetime"))
                || !transmitBeginWork(bill) && after(fillDate, entry.getDate("startworktime"))));
    }

    /**
     * 开工记账日期不能早于组织当前记账期间，不能晚于关闭记账日期
     */
    public static Map<String, Set<ModTimeRowInfo>> checkBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list, Date fillDate,
                                                                           Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap) {
        // The fill date is cut to its day and compared with the open book date from
        // OrderBookDateService. Example: an open date of the 1st fails a fill on the 31st of the
        // month before, while a fill on the 1st passes.
        check(map, list, BEGIN_BOOK_CLOSED_PERIOD_FAILS, (bill, entry) -> fillDate != null
                && after(OrderBookDateService.openBookDate(bill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap), DateUtils.getShortDate(fillDate)));
        // A null closebookdate on the entry skips this check; a fill day equal to the close book
        // date passes.
        return check(map, list, BEGIN_BOOK_AFTER_CLOSE_FAILS, (bill, entry) -> fillDate != null
                && after(DateUtils.getShortDate(fillDate), entry.getDate("closebookdate")));
    }

    /**
     * 已开工（开工、部分完工、完工）或存在下游库存单据的行，开工记账日期不能为空
     */
    public static Map<String, Set<ModTimeRowInfo>> checkBlankBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list, Date fillDate,
                                                                                Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap,
                                                                                Map<Long, Date> entryMinInvBookDateMap) {
        // These task statuses count as already begun.
        List<String> begun = Arrays.asList(ManuBillTaskStatusEnum.BEGINWORK.getValue(), ManuBillTaskStatusEnum.SOMEENDWORK.getValue(),
                ManuBillTaskStatusEnum.ENDWORK.getValue());
        // Only a null fillDate can fail. The downstream map is read only for its keys, meaning
        // whether any inventory bill with a book date exists for the entry.
        return check(map, list, BEGIN_BOOK_BLANK_FAILS, (bill, entry) -> fillDate == null
                && (entryMinInvBookDateMap.containsKey(entry.getLong("id")) || begun.contains(entry.getString("taskstatus"))));
    }

    /**
     * 关闭记账日期：业务状态须为关闭，不能早于组织当前记账期间，不能早于开工记账日期
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseBookTimeFails(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list, Date fillDate,
                                                                           Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap) {
        // The status check runs apart from the date checks, so a row that is not closed can
        // collect several failures at once.
        check(map, list, CLOSE_BOOK_STATUS_FAILS, (bill, entry) -> !CLOSED.equals(entry.getString("bizstatus")));
        // This uses the same open date comparison as the begin book check, but it is recorded
        // under the close book name.
        check(map, list, CLOSE_BOOK_CLOSED_PERIOD_FAILS, (bill, entry) -> fillDate != null
                && after(OrderBookDateService.openBookDate(bill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap), DateUtils.getShortDate(fillDate)));
        // Fails when the stored beginbookdate is later than the fill day; equal days pass, and a
        // null beginbookdate never fails.
        return check(map, list, CLOSE_BOOK_BEFORE_BEGIN_FAILS, (bill, entry) -> fillDate != null
                && after(entry.getDate("beginbookdate"), DateUtils.getShortDate(fillDate)));
    }

    /**
     * 拼接错误信息：记有该行的各校验名称的信息，以“；”分隔；没有时为空串
     */
    public static String checkCloseTimeEntryErrorInfo(ModTimeRowInfo row, Map<String, Set<ModTimeRowInfo>> map, String[] checkRowsName) {
        StringJoiner info = new StringJoiner("；");
        // A null name array gives an empty string. Messages follow the order of checkRowsName, not
        // the order in which the checks ran.
        for (String name : checkRowsName == null ? new String[0] : checkRowsName) {
            // containsKey covers names that no check has recorded, since check creates a key only
            // on the first failure.
            if (map.containsKey(name) && map.get(name).contains(row)) {
                info.add(MESSAGES.get(name));
            }
        }
        return info.toString();
    }

    /**
     * Adds failing rows to the set for name, creating the set only on the first failure, and
     * returns the same map after changing it. Rows whose entry cannot be found are skipped, not
     * failed.
     */
    private static Map<String, Set<ModTimeRowInfo>> check(Map<String, Set<ModTimeRowInfo>> map, List<FormMapInfo> list, String name,
                                                          BiPredicate<DynamicObject, DynamicObject> fails) {
        for (FormMapInfo info : list) {
            for (ModTimeRowInfo row : info.getRows()) {
                DynamicObject entry = entryOf(info.getBills(), row);
                if (entry != null && fails.test(info.getBills(), entry)) {
                    map.computeIfAbsent(name, k -> new HashSet<>(16)).add(row);
                }
            }
        }
        return map;
    }

    /**
     * Each bill gets its own list copied from the row set, so the FormMapInfo objects do not share
     * the caller's collection.
     */
    private static List<FormMapInfo> toForms(Set<ModTimeRowInfo> rows, List<DynamicObject> bills) {
        return bills.stream().map(bill -> new FormMapInfo(bill, new ArrayList<>(rows))).collect(Collectors.toList());
    }

    /** 选中行对应的单据分录，单据或分录不符时为 null */
    private static DynamicObject entryOf(DynamicObject bill, ModTimeRowInfo row) {
        // Ids are compared as text. Example: a bill id of Long 123 matches a row pkValue of "123".
        if (!String.valueOf(bill.getPkValue()).equals(row.getPkValue())) {
            return null;
        }
        // Searches treeentryentity in order and returns the first entry whose id text equals
        // entryId.
        return bill.getDynamicObjectCollection("treeentryentity").stream()
                .filter(entry -> String.valueOf(entry.getPkValue()).equals(row.getEntryId())).findFirst().orElse(null);
    }

    /** a 晚于 b，任一为空时为否 */
    private static boolean after(Date a, Date b) {
        // The comparison is strict, so equal dates are not "after"; that is why equal dates pass
        // every check built on it.
        return a != null && b != null && a.after(b);
    }

    /**
     * A missing transaction type counts as false.
     */
    private static boolean transmitBeginWork(DynamicObject bill) {
        DynamicObject transactionType = bill.getDynamicObject("transactiontype");
        return transactionType != null && transactionType.getBoolean("transmitbeginwork");
    }
}

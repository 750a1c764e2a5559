/*
 * Validates new book dates on production order entries for the start-book-date and close-book-date
 * operations and ignores every other operation. It parses the date from the operation option and
 * matches the page's selected rows to the loaded entities through MftOrderModTimeUtils. For the
 * matched entry ids it fetches the downstream book date the messages call the minimum. Each entry
 * is compared by calendar day: a new start date may not be later than that date, and a new close
 * date may not be earlier.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OrderModBookDateVal extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Returning early for any other operation key means this validator adds no errors outside
        // these two operations.
        if (!"modbeginbookdateop".equals(operateKey) && !"modclosebookdateop".equals(operateKey)) {
            return;
        }

        // Both operations read the new date from the same option key, in the pattern below.
        String dateValue = getOption().getVariableValue("modCloseTimeOp");
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String billAndSelectRowMapListStr = getOption().getVariableValue("billAndSelectRowMapList");

        Date fillDate = null;
        try {
            if (StringUtils.isNotEmpty(dateValue)) {
                fillDate = sf.parse(dateValue);
            }
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("生产工单修改关闭时间、下达时间数据转换异常，操作终止。", "OrderModBookDateVal_0", "bd-mpdm-opplugin"));
        }
        // An empty date is allowed only for the start-book-date operation, and then the per-entry
        // comparison is skipped because fillDate stays null; for the close operation, an empty
        // value throws. A parse failure throws for either operation.
        if (fillDate == null && !"modbeginbookdateop".equals(operateKey)) { //关闭期日传入为空，拦截
            throw new KDBizException(ResManager.loadKDString("生产工单修改关闭时间、下达时间数据转换异常，操作终止。", "OrderModBookDateVal_0", "bd-mpdm-opplugin"));
        }
        List<ModTimeRowInfo> billAndSelectRows = MftOrderModTimeUtils.modTimeRowsMapTransStringToMap(
                billAndSelectRowMapListStr);
        //页面选中行与dataentities行匹配，找出在选中行集（页面）中的dataentitie行或者分录
        List<FormMapInfo> billAndSelectRowMapList = MftOrderModTimeUtils.selectsToBillAndSelectRowMapList(
                billAndSelectRows,
                dataEntities);
        // Starting from an empty map makes the lookup below return null when nothing matched, so
        // the method returns without querying dates.
        Map<String, Set<ModTimeRowInfo>> modTimeRowsMap = new HashMap<>(16);
        if (billAndSelectRowMapList.size() > 0) {
            modTimeRowsMap = MftOrderModTimeUtils.handleMatchModTimeRows(billAndSelectRowMapList);
        }
        //收集待处理的分录ID
        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
        if (modTimeHandleRows == null) {
            return;
        }
        Set<Long> mftEntryIds = new HashSet<>(16);
        for (ModTimeRowInfo billAndSelectRow : modTimeHandleRows) {
            String entryId = billAndSelectRow.getEntryId();
            // Entry ids arrive as strings and are parsed with Long.valueOf, which throws
            // NumberFormatException on a non-numeric id.
            mftEntryIds.add(Long.valueOf(entryId));
        }

        String mftOrderEntity = getEntityKey();
        Map<Long, Date> mftEntryId_minInvBookDateMap = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(
                false,
                mftOrderEntity,
                mftEntryIds);

        // With no downstream dates for any selected entry there is nothing to compare, so no
        // errors are added.
        if (mftEntryId_minInvBookDateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection mftOrderEntrys = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                // Entries of the loaded orders that were not among the selected rows find no date
                // in the map and are skipped by the null check below.
                Long billEntryId = mftOrderEntry.getLong("id");
                Date minInvBookDate = mftEntryId_minInvBookDateMap.get(billEntryId);
                if (minInvBookDate != null && fillDate != null) {
                    // Both dates are cut to midnight, so only the day counts: a new date at 18:00
                    // and a downstream date at 09:00 on the same day compare equal and pass, while
                    // a new start date one day later is greater and fails.
                    long minInvBookTime = getShortDate(minInvBookDate).getTime();
                    long fillDateTime = getShortDate(fillDate).getTime();
                    // Equal days pass for both operations, since the start check uses a strict
                    // greater-than and the close check a strict less-than.
                    if ("modbeginbookdateop".equals(operateKey)
                            && fillDateTime > minInvBookTime) {
                        String seq = mftOrderEntry.getString("seq");
                        String minInvBookDateStr = transDate(minInvBookDate);
                        String fillDateStr = transDate(fillDate);
                        String msg = String.format(
                                ResManager.loadKDString("第%1$s行分录，当前修改后的工单记账日期（%2$s）大于下游单据的最小记账日期（%3$s），修改失败。",
                                        "OrderModBookDateVal_1", "bd-mpdm-opplugin"),
                                seq, fillDateStr, minInvBookDateStr);
                        addErrorMessage(extendedDataEntity, msg);
                    }
                    if ("modclosebookdateop".equals(operateKey)
                            && fillDateTime < minInvBookTime) {
                        String seq = mftOrderEntry.getString("seq");
                        String minInvBookDateStr = transDate(minInvBookDate);
                        String fillDateStr = transDate(fillDate);
                        String msg = String.format(
                                ResManager.loadKDString("第%1$s行分录，当前修改后的工单关闭记账日期（%2$s）小于下游单据的最小记账日期（%3$s），修改失败。",
                                        "OrderModBookDateVal_2", "bd-mpdm-opplugin"),
                                seq, fillDateStr, minInvBookDateStr);
                        addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
        }

    }

    //解析时间为当天的00:00:00
    private static Date getShortDate(final Date source) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String transDate(final Date value) {
        // Prints only the day, matching the day-level comparison, so the message shows exactly
        // what was compared.
        return new SimpleDateFormat("yyyy-MM-dd").format(value);
    }

}

/*
 * Fills a calendar record's validity start and end times from its year and month fields during
 * save and submit. After submit, unsubmit, enable or disable it asks the calendar service to sync
 * each record by its primary key. onPreparePropertys loads the fields both hooks read. The dates
 * are set at the start of the operation transaction, and the sync runs after the transaction has
 * executed.
 */
package kd.bd.mpdm.opplugin.calendar;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 保存操作预处理
 * 1、保存、提交时设置有效期起始时间和结束时间
 * 2、提交、撤销提交、启用、禁用后同步日历
 */
public class ProductCalendarSaveOp extends AbstractOpBizRuleAction {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only listed fields are loaded onto the entities the later hooks receive, so the year and
        // month fields and startdate and enddate must be here for the date fill to read and write
        // them.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("expiringyearfrom");
        e.getFieldKeys().add("expiringmonthfrom");
        e.getFieldKeys().add("expiringyearto");
        e.getFieldKeys().add("expiringmonthto");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] billDataEntities = e.getDataEntities();
        for(DynamicObject data : billDataEntities) {
            // The operation key is the same for every entity, so for any other key the loop
            // changes nothing; from year Y month M the start becomes the first day of that month
            // at 0:00, and the end is the last day of the "to" month at 23:59:59.
            if("save".equals(operateKey) || "submit".equals(operateKey)){
                // 有效期计数从（年、月）的首天0：00计数
                data.set("startdate",DateUtils.getMinMaxDate(DateUtils.getFirstDayOfMonth(data.getInt("expiringyearfrom"), data.getInt("expiringmonthfrom")),true));
                // 有效期计数从（年、月）的月底23：59：59结束
                data.set("enddate",DateUtils.getMinMaxDate(DateUtils.getLastDayOfMonth(data.getInt("expiringyearto"), data.getInt("expiringmonthto")),false));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        super.afterExecuteOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] billDataEntities = e.getDataEntities();
        for(DynamicObject data : billDataEntities) {
            // The primary key is cast to Long, 0L is passed as the second argument, and the action
            // tag is built from the operation key, e.g. "calendar_op_enable".
            if("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey)){
                CalendarServiceImpl.getInstance().syncCalendar((Long)data.getPkValue(), 0L, "calendar_op_" + operateKey);
            }
        }
    }
}

/*
 * Runs on save and submit of production calendar settings. Before the transaction it fills a blank
 * number or name from the object type and the chosen org, workshop or work centre. It also
 * reorders the date rows under each calendar row and renumbers seq from 1. After the transaction
 * it asks the calendar service to sync each saved setting. onPreparePropertys lists the fields
 * these steps and CalendarSetValidatorPlugin read, and onAddValidators attaches that validator.
 */
package kd.bd.mpdm.opplugin.calendar;

import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 生产日历设置保存操作插件
 */
public class CalendarSetOpPlugin extends AbstractOpBizRuleAction {
    /** 日志实例 */
    private static final Log log = LogFactory.getLog(CalendarSetOpPlugin.class);

    /**
     * Declares the fields loaded for this operation; a field read here or in the validator needs
     * to be listed.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("objecttype");

        e.getFieldKeys().add("org");
        e.getFieldKeys().add("org.number");
        e.getFieldKeys().add("org.name");
        e.getFieldKeys().add("enable");

        e.getFieldKeys().add("status");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("workcenter");
        e.getFieldKeys().add("workcenter.number");
        e.getFieldKeys().add("workcenter.name");

        e.getFieldKeys().add("workshop");
        e.getFieldKeys().add("workshop.number");
        e.getFieldKeys().add("workshop.name");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.calendar");
        e.getFieldKeys().add("entryentity.iseffectplan");
        e.getFieldKeys().add("entryentity.iseffectproduct");
        e.getFieldKeys().add("entryentity.iseffectproject");
        e.getFieldKeys().add("dateentry");
        e.getFieldKeys().add("dateentry.seq");
        e.getFieldKeys().add("dateentry.workdate");
        e.getFieldKeys().add("dateentry.datetype");
        e.getFieldKeys().add("dateentry.entrycalendar");
        e.getFieldKeys().add("dateentry.entrymodifydate");
        e.getFieldKeys().add("dateentry.entrymodifyer");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.getValidators().add(new CalendarSetValidatorPlugin());
    }

    private boolean isNumber(String fieldKey) {
        return "number".equals(fieldKey);
    }
    
    /**
     * Builds objecttype, an underscore, then the number or name of the object for that type. Type
     * A uses org, B uses workshop, and any other type uses workcenter; for example, type B with
     * workshop number WS01 gives B_WS01. The matching object must be set, because getString is
     * called on it directly.
     */
    private String genString(DynamicObject data, String fieldKey) {
    	String objectType = data.getString("objecttype");
    	StringBuilder sb = new StringBuilder();
    	sb.append(objectType).append("_");
    	if("A".equals(objectType)) {
    		sb.append(data.getDynamicObject("org").getString(isNumber(fieldKey) ? "number" : "name"));
    	} else if ("B".equals(objectType)) {
    		sb.append(data.getDynamicObject("workshop").getString(isNumber(fieldKey) ? "number" : "name"));
    	} else {
    		sb.append(data.getDynamicObject("workcenter").getString(isNumber(fieldKey) ? "number" : "name"));
    	}
    	return sb.toString();
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        String operateKey = args.getOperationKey();
        DynamicObject[] billDataEntities = args.getDataEntities();
        for (DynamicObject data : billDataEntities) {
            // Other operations pass through unchanged.
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            	String number = data.getString("number");
            	String name = data.getString("name");
            	// Only blank values are generated; a number or name the user entered is kept.
            	if(StringUtils.isEmpty(number)) {
            		data.set("number", genString(data, "number"));
            	}
            	if(StringUtils.isEmpty(name)) {
            		data.set("name", genString(data, "name"));
            	}
            	
                DynamicObjectCollection coll = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : coll) {
                    DynamicObjectCollection dtColl = entry.getDynamicObjectCollection("dateentry");
                    if (dtColl != null && dtColl.size() > 1) {
                        // Sorting is skipped for zero or one row. After sorting, seq is rewritten
                        // as 1..n so the stored order matches the comparator's order.
                        dtColl.sort(new CalendarDateCollComparatorImpl());
                        for (int i = 0; i < dtColl.size(); i++) {
                            dtColl.get(i).set("seq", i + 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        String operateKey = args.getOperationKey();
        DynamicObject[] billDataEntities = args.getDataEntities();
        for (DynamicObject data : billDataEntities) {
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                Long setId = data.getLong("id");
                // An id of 0 means no saved record, so there is nothing to sync; the tag passed is
                // setting_save or setting_submit.
                if ((setId != null) && !setId.equals(0L)){
                    CalendarServiceImpl.getInstance().syncCalendar(0L, setId, "setting_" + operateKey);
                }
            }
        }
    }
}

/*
 * Handles a business event that asks for charge-against of chosen bill rows. It reads the first
 * element of the event's "source" array for the reason, the charge-against date, the booking date,
 * the entity name and the lists of bill ids and entry ids. It then loads each bill by id and calls
 * ChargeAgainstUtil.startCaServiceOp once for every "sumentry" row whose primary key is in the
 * entry id list, passing that row's seq. The result is whatever the interface's default
 * handleEvent returns.
 */
package kd.bd.mpdm.opplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 接收事件参数，对指定单据分录执行冲销操作
 */
public class MftChargeAgainstEvent implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // fastjson turns the event into a JSON tree so its values can be read by key; only index 0
        // of "source" is read.
        JSONObject evtParam = (JSONObject) JSONObject.toJSON(evt);
        JSONArray businesskeys = evtParam.getJSONArray("source");
        JSONObject businesskey = businesskeys.getJSONObject(0);
        String reason = businesskey.getString("reason");
        Long caDateLong = businesskey.getLong("cadate");
        String entityName =   businesskey.getString("entityName");
        // 冲销日期
        Date caDate = new Date();
        caDate.setTime(caDateLong);
        Long cabookdateLong = businesskey.getLong("cabookdate");
        // 记账日期
        Date cabookdate = new Date();
        cabookdate.setTime(cabookdateLong);
        JSONArray jsonArraybillids = businesskey.getJSONArray("billid");
        JSONArray jsonArraybillentryids = businesskey.getJSONArray("billentryid");
        Set<Long> billidSet = new HashSet<>(8);
        if (!jsonArraybillids.isEmpty()) {
            for (Object jsonArraybillid : jsonArraybillids) {
                billidSet.add(Long.parseLong(jsonArraybillid.toString()));
            }
        }

        Set<Long> billentryidSet = new HashSet<>(8);
        if (!jsonArraybillentryids.isEmpty()) {
            for (Object jsonArraybillentryid : jsonArraybillentryids) {
                billentryidSet.add(Long.parseLong(jsonArraybillentryid.toString()));
            }
        }

        // 按单据加载，对选中的分录逐条执行冲销
        for(Long  billid:billidSet){
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, entityName);
            DynamicObjectCollection  entries = bill.getDynamicObjectCollection("sumentry");
            for(DynamicObject entry: entries) {
                // getPkValue returns an Object, so a row matches only when its key is a Long equal
                // to a set value; for example, key 1001L matches a billentryid of "1001".
                if (billentryidSet.contains(entry.getPkValue())) {
                    ChargeAgainstUtil.startCaServiceOp(bill,entry.getString("seq"),reason,caDate,cabookdate);
                }
            }
        }
        return IEventServicePlugin.super.handleEvent(evt);
    }
}

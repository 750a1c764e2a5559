/*
 * Checks which selected work-order entries can be closed and passes the resulting messages back
 * through the operation options. validate first makes sure the operateOption variable lists
 * selected rows. It fills that variable through autoSelectAllRows when it is absent or empty, then
 * collects the selected entry ids from bills whose transaction type is not force-close. It picks a
 * mode code from the entity name and asks OrderCloseTplUtils.checkPushInfoAndClose for messages
 * per entry. Those messages are written as a JSON array to the tplvalclose variable, which is set
 * only when at least one message exists.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderCloseTplUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OrderCloseTplVal extends AbstractValidator
{
    private static String ENTITY_ID = "pom_mftorder";
    @Override
    public void validate()
    {
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //默认生产工单，之后取最后一个单据的实体名
        String entityName = ENTITY_ID;
        // The selection is filled before it is read below, so the read sees either the caller's
        // rows or the auto-selected ones.
        boolean containsVariable = this.getOption().containsVariable("operateOption");
        if (!containsVariable)
        {
            autoSelectAllRows();
        }
        else
        {
            String operateOption = this.getOption().getVariableValue("operateOption");
            if (operateOption.isEmpty())
            {
                autoSelectAllRows();
            }
        }
        String operateOptionStr = this.getOption().getVariableValue("operateOption");
        Set<String> billSelectRowInfoSet = new HashSet<>(16);
        if (StringUtils.isNotBlank(operateOptionStr))
        {
            // Entries are matched against this set by their primary key in string form, so only
            // rows named in operateOption are checked.
            billSelectRowInfoSet = AtomServiceUtilsOp.getBillSelectRowInfoSet(operateOptionStr);
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities)
        {
            DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
            // This is overwritten on each bill, so the mode code below follows the last bill's
            // entity type. It is set before the force-close skip, so skipped bills still count
            // here.
            entityName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
            DynamicObject transactiontype = mftOrderBill.getDynamicObject("transactiontype");
            Boolean isforceclose = transactiontype.getBoolean("isforceclose");
            //是强制关闭单据类型，不做过滤
            if (isforceclose)
            {
                // Entries of force-close bills are never added to orderEntryIdSet, so the call
                // below gets no ids from them.
                continue;
            }
            DynamicObjectCollection entrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys)
            {
                long mftOrderBillEntryId = (Long) entry.getPkValue();
                if (billSelectRowInfoSet.contains(String.valueOf(mftOrderBillEntryId)))
                {
                    orderEntryIdSet.add(mftOrderBillEntryId);
                }
            }
        }
        //标准生产工单
        String modetype = "1";
        // Any entity other than pom_mftorder first becomes 2, and the checks that follow override
        // that: pom_mroorder ends as 7, prop_mftorder as 9, and pom_mftorder stays 1.
        if (!"pom_mftorder".equals(entityName))
        {
            //委外单
            modetype = "2";
        }
        if ("pom_mroorder".equals(entityName))
        {
            //标准修理工单
            modetype = "7";
        }
        if ("prop_mftorder".equals(entityName))
        {
            //工程任务单
            modetype = "9";
        }
        JSONArray jarray = new JSONArray();
        // The result maps entry ids to message lists. Rows without a list, or whose messages are
        // all blank, add nothing to jarray.
        Map<Long, List<String>> infoMap = OrderCloseTplUtils.checkPushInfoAndClose(orderEntryIdSet, modetype, false, "0");

        for (ExtendedDataEntity extendedDataEntity : dataEntities)
        {
            DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < entryCols.size(); j++)
            {
                DynamicObject entry = entryCols.get(j);
                Long mftOrderBillEntryId = (Long)entry.getPkValue();
                List<String> infoList = infoMap.get(mftOrderBillEntryId);
                if (null != infoList && infoList.size() > 0)
                {
                    for (String info : infoList)
                    {
                        if (StringUtils.isNotBlank(info))
                        {
                            // The row number is the 1-based position in the entry collection, so
                            // the third entry is reported as row 3, followed by the message text.
                            String format = String.format(ResManager.loadKDString("第%1$s行%2$s", "OrderCloseTplVal_1", "bd-mpdm-opplugin", new Object[0]), new Object[] {
                                    j + 1, info });
                            JSONObject json = new JSONObject();
                            json.put("msg", format);
                            // Each JSON item carries the bill's pk and billno so the caller can
                            // tie the message back to its bill.
                            json.put("id", mftOrderBill.getPkValue());
                            json.put("billno", mftOrderBill.getString("billno"));
                            jarray.add(json);
                        }
                    }
                }
            }
        }
        if (!jarray.isEmpty())
        {
            this.getOption().setVariableValue("tplvalclose", jarray.toJSONString());
        }
    }


    /**
     * Builds the selection from every bill's entries whose producttype is C, as billno,entryPk
     * pairs that each end in @@@. If no entry qualifies, an empty string is stored, which the
     * isNotBlank check in validate treats as no selection at all.
     */
    private void autoSelectAllRows()
    {
        StringBuilder sb = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : getDataEntities())
        {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billno = dataEntity.getString("billno");
            DynamicObjectCollection entrycol = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrycol)
            {
                //只封装成品
                String productty = entry.getString("producttype");
                if ("C".equals(productty))
                {
                    Object entryPK = entry.getPkValue();
                    sb.append(billno).append(',').append(entryPK).append("@@@");
                }
            }
        }
        this.getOption().setVariableValue("operateOption", sb.toString());
    }
}

/*
 * Rejects orders whose entries have a process plan that is currently locked. The plan entity is
 * sfc_manftech for pom_mftorder, and otherwise the name given in the option variable "manuftech".
 * validate collects every entry pk and finds plans whose mftentryseq holds one of them. It then
 * maps entry id to plan id and asks getManFtechLock which plan ids have bos_datalock records. Each
 * order gets one error listing the 1-based positions of its locked entries.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class OrderManftechOnAddVal extends AbstractValidator {

    private static final String KEY_BD_MPDM_OPPLUGIN = "bd-mpdm-opplugin";

    /**
     * Shared empty result, so getManFtechLock can skip the lock query when there are no plan ids.
     */
    private static final DynamicObject[] EMPTY_DYNAMIC_OBJECTS = new DynamicObject[0];

    @Override public void validate() {

        String manftechName = "";
        if (getEntityKey().equals("pom_mftorder")) {
            manftechName = "sfc_manftech";
        } else {
            // For other entities the plan entity comes from the operation option. The query below
            // depends on that variable naming a plan entity.
            manftechName = this.getOption().getVariableValue("manuftech");
        }
        Set<Long> orderEntrySet = new HashSet<>(16);
        Map<Long, Long> orderEntryManftechMap = new HashMap<Long, Long>(16);
        //找到所有单据体行ID
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单产出明细
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject dym : dyCol) {
                // Entry pks are cast to Long, matching the long values compared with mftentryseq.
                orderEntrySet.add((Long)dym.getPkValue());
            }
        }
        //找到关联工序-分录ID
        DynamicObjectCollection objects = QueryServiceHelper
                .query(manftechName, "id,mftentryseq", new QFilter[] { new QFilter("mftentryseq", "in", orderEntrySet) });
        for (DynamicObject object : objects) {
            // If several plans point at one entry, the last one returned is kept.
            orderEntryManftechMap.put(object.getLong("mftentryseq"), object.getLong("id"));
        }
        //取被加锁的工序
        Set<String> lockIds = getManFtechLock(objects.stream().map(x -> x.getString("id")).collect(Collectors.toList()));

        // With no plans, no entry can be locked, so no error is possible.
        if (MapUtils.isEmpty(orderEntryManftechMap)) {
            return;
        }
        for (int i = 0; i < this.dataEntities.length; i++) {
            List<Integer> manftechList = new ArrayList<>(16);
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单产出明细
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");

            for (int j = 0; j < dyCol.size(); j++) {
                DynamicObject dym = dyCol.get(j);
                // Looked up by the entry pk, the same key that was stored from mftentryseq.
                Long manftechId = orderEntryManftechMap.get(dym.getPkValue());
                if (manftechId != null) {
                    if (lockIds.contains(manftechId.toString())) {
                        // Reports the position in the collection plus one, not the entry's seq
                        // field. Example: the first and third entries locked gives "1、3".
                        manftechList.add(j + 1);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(manftechList)) {
                StringJoiner stringJoiner = new StringJoiner("、");
                manftechList.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                this.addErrorMessage(this.dataEntities[i], String.format(
                        ResManager.loadKDString("第%1$s行分录的工序计划正在被编辑或操作。", "OrderManftechOnAddVal_1", "bd-mpdm-opplugin", new Object[0]),
                        stringJoiner));
            }
        }
    }

    /**
     * Returns the objectid of each lock record found for the given plan ids. Returns an empty set,
     * without querying, when no ids are given.
     */
    private Set<String> getManFtechLock(List<String> ids){
        DynamicObject[] loads = EMPTY_DYNAMIC_OBJECTS;
        if (CollectionUtils.isNotEmpty(ids)) {
            // Lock records hold objectid as a string, hence string ids here and manftechId.toString()
            // in the check.
            loads = BusinessDataServiceHelper.load("bos_datalock", "objectid,entitykey.id", new QFilter[] {new QFilter("objectid", "in", ids) });
        }
        return Arrays.stream(loads).map(x->x.getString("objectid")).collect(Collectors.toSet());
    }
}

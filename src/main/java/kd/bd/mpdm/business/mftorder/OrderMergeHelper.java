package kd.bd.mpdm.business.mftorder;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并工单查询。合并记录为 pom_ordermerge：表头 mergeorderid 为合并后的工单，分录 entryentity 的
 * srcorderid、srcbillno 为参与合并的来源工单。
 */
public class OrderMergeHelper {

    /**
     * 已存在的订单集合：给定的来源单据编号中已是合并记录来源的编号
     */
    public static Set<String> queryMergeOrder(Set<String> sourceBillNumbers) {
        Set<String> found = new HashSet<>(16);
        if (sourceBillNumbers == null || sourceBillNumbers.isEmpty()) {
            return found;
        }
        for (DynamicObject row : QueryServiceHelper.query("pom_ordermerge", "entryentity.srcbillno srcbillno",
                new QFilter[]{new QFilter("entryentity.srcbillno", "in", sourceBillNumbers)})) {
            found.add(row.getString("srcbillno"));
        }
        return found;
    }
}

/*
 * Rejects a submit when a stock entry row names a supplier whose enablevmi flag is off. The first
 * loop gathers supplier ids from rows with supplymode "bd_supplier" across every bill. One cache
 * load then fetches id and enablevmi for them all, and the second loop reports offending rows by
 * their seq.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分录供应商未启用VMI时的提交校验
 */
public class StockSubmitVMIVal extends AbstractValidator {
    public void validate() {
        validateSupplierVMI();
    }

    /**
     * 供应方式为供应商的分录，其供应商需启用VMI
     */
    private void validateSupplierVMI() {
        //获取所有供应商的id，用来一次性加载bd_supplier，减少请求次数
        Set<Long> supplierIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 获取表单
            DynamicObject head = extendedDataEntity.getDataEntity();
            //供应方式为供应商且供应商不为空的供应商id
            DynamicObjectCollection entry = head.getDynamicObjectCollection("stockentry");
            // Only rows with a supplier and supply mode "bd_supplier" feed the id set.
            supplierIds.addAll(entry.stream().filter(x -> x.getDynamicObject("supplierid") != null &&
                    "bd_supplier".equals(x.getString("supplymode"))).map(x -> x.getDynamicObject("supplierid").getLong("id")).collect(Collectors.toSet()));

        }
        //加载供应商状态，确认是否启用了vmi
        Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,enablevmi",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        // The map holds only suppliers gathered above, so a row is reported only when its supplier
        // also appears on some "bd_supplier" row in the batch.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 获取表单
            DynamicObject head = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = head.getDynamicObjectCollection("stockentry");

            for (DynamicObject row : entry) {
                DynamicObject supplierid = row.getDynamicObject("supplierid");
                //供应商不为空并且未启用vmi时添加错误信息
                if (supplierid != null && (supplierMap.get(supplierid.getPkValue()) != null) && !supplierMap.get(supplierid.getPkValue()).getBoolean("enablevmi")) {
                    // seq, not the loop position, is the row number put in the message; every
                    // failing row adds its own error.
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行分录“货主”不满足供应商的可VMI条件，请开启供应商可VMI。",
                            "StockSubmitVMIVal_0", "bd-mpdm-opplugin"), row.getInt("seq")));
                }
            }

        }
    }

}

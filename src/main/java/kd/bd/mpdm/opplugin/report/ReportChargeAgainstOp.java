/*
 * Operation plug-in for the charge-against operation on production order report bills. It lists
 * the fields that must be loaded onto the bills for the operation and registers
 * ChargeAgainstValidator to check them.
 */
package kd.bd.mpdm.opplugin.report;

import kd.bd.mpdm.opplugin.manuftech.validator.ChargeAgainstValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生产订单汇报单-冲销操作插件
 *
 */
public class ReportChargeAgainstOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded with the bills so that code run by this operation, such as
        // the validator added below, can read them.
        e.getFieldKeys().add("billstatus");// 单据状态
        e.getFieldKeys().add("ischargeoff");// 是否冲销
        e.getFieldKeys().add("ischargeoffed");// 是否被冲销
        e.getFieldKeys().add("firstinspection"); // 是否管控首检
        e.getFieldKeys().add("inspectiontype"); // 检验类型
        e.getFieldKeys().add("manufactureentryid"); // 制造工单
        e.getFieldKeys().add("oprentryid"); // 制造工单工序行id
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("warehousepoint");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added each time validators are collected for this operation, so its checks run along
        // with any added by the superclass.
        e.addValidator(new ChargeAgainstValidator());
    }
}

/*
 * Declares which fields the save and submit operations must load, then registers
 * ReplacePlanValidator to check the replacement plan. Field keys use dotted paths to reach entry
 * rows: "mainmaterentry.x" and "repmaterentry.x" name fields of those entries, and
 * "repmaterentry.qtyentry.x" names a field of the qtyentry rows nested inside each repmaterentry
 * row. Any field the validator reads has to be listed here.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
* @Description 替代方案保存和提交
*/
public class ReplacePlanSaveOrSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 设置需要的字段
     *
     * @param e 参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields left out of this list may not be loaded into the data entities that the validator
        // receives.
        e.getFieldKeys().add("id");//ID
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("mainmaterentry.auxpty");//辅助属性
        e.getFieldKeys().add("mainmaterentry.material");//物料
        e.getFieldKeys().add("mainmaterentry.bomversion");//单据版本
        e.getFieldKeys().add("repmaterentry.repauxpty");//替代物料辅助属性
        e.getFieldKeys().add("repmaterentry.repbomversion");//替代物料bom版本
        // Document status and the enable flag are header fields, so they need no entry prefix.
        e.getFieldKeys().add("status"); // 单据状态
        e.getFieldKeys().add("mainmaterentry.isreplace");//可以替代
        e.getFieldKeys().add("repmaterentry.isrep");//替代组
        e.getFieldKeys().add("mainmaterentry.priority");//优先级
        e.getFieldKeys().add("repmaterentry.repmole");//分子
        e.getFieldKeys().add("repmaterentry.repdeno");//分母
        e.getFieldKeys().add("repmaterentry.repmaterial");//替代物料
        e.getFieldKeys().add("repmaterentry.reppriority");//替代组内的优先级
        e.getFieldKeys().add("repmaterentry.repunit");// 替代物料的单位
        e.getFieldKeys().add("repmaterentry.repeffectdate");// 替代物料的生效日期
        e.getFieldKeys().add("repmaterentry.repinvaliddate");// 替代物料的失效日期
        e.getFieldKeys().add("repmaterentry.repqtytype");// 替代物料的数量类型
        e.getFieldKeys().add("repmaterentry.repfixscrap");// 替代物料的固定损耗数
        e.getFieldKeys().add("repmaterentry.repscraprate");// 替代物料的损耗率
        // The three-part paths reach the batch-quantity rows that are nested under each
        // replacement-material row.
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentrybatchstartqty");//起始批量
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentrybatchendqty");//截止批量
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryisstepfix");//分段生效
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryqtynumerator");//用量分子
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryqtydenominator");//用量分母
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryfixscrap");//固定损耗数
        e.getFieldKeys().add("repmaterentry.qtyentry.qtyentryscraprate");//损耗率(%)


    }

    /**
     * 设置校验器
     *
     * @param e 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 注册校验器
        e.addValidator(new ReplacePlanValidator());
    }
}

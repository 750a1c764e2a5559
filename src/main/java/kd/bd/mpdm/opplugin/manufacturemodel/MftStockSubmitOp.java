/*
 * Before a production picking bill is submitted, loads the header and "stockentry" fields the lot
 * logic needs. When lot management is enabled, it hands the bill entities to
 * MftOrderSelectLotMain.matchBillLotId to write back sub-lot numbers. onPreparePropertys runs
 * before the operation, so the listed fields are present on the entities that
 * beforeExecuteOperationTransaction later passes on. When lot management is off, submit runs with
 * no lot step.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产领料单--提交，子批号回写
 *
 */
public class MftStockSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftStockSubmitOp.class);
    /**
     * Keys with the "stockentry." prefix name fields on the entry rows, while the bare
     * "stockentry" key loads the entry collection itself. A field left out of this list may not be
     * loaded on the entities the lot step reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 单据分录
        e.getFieldKeys().add("stockentry");
        // 单据状态
        e.getFieldKeys().add("billstatus");
        // 工单源单分录ID
        e.getFieldKeys().add("orderentryid");
        // 事务类型
        e.getFieldKeys().add("transactiontypeid");
        // 实发数量
        e.getFieldKeys().add("stockentry.actissueqty");
        // 投料数量
        e.getFieldKeys().add("stockentry.feedingqty");
        // 不良品数量
        e.getFieldKeys().add("stockentry.rejectedqty");
        // 已使用量
        e.getFieldKeys().add("stockentry.useqty");
        // 在制量
        e.getFieldKeys().add("stockentry.wipqty");
        // 是否可以超发
        e.getFieldKeys().add("stockentry.iscannegative");
        // 数量关闭状态
        e.getFieldKeys().add("stockentry.qtytype");
        // 需求数量
        e.getFieldKeys().add("stockentry.demandqty");
        // 子批号
        e.getFieldKeys().add("stockentry.batchno");
        // 批号
        e.getFieldKeys().add("stockentry.lot");
        // 供货组织
        e.getFieldKeys().add("stockentry.supplyorgid");
        // 物料
        e.getFieldKeys().add("stockentry.materialid");
        // 物料版本
        e.getFieldKeys().add("stockentry.materielinv");
        // 返工次数
        e.getFieldKeys().add("stockentry.rework");
        // 子件BOMID
        e.getFieldKeys().add("stockentry.childbomid");
        // 工序序列
        e.getFieldKeys().add("stockentry.processseq");
        // 工序号
        e.getFieldKeys().add("stockentry.oprno");
        // 默认作业中心
        e.getFieldKeys().add("stockentry.oprworkcenter");

        e.getFieldKeys().add("stockentry.machiningtype");
        e.getFieldKeys().add("stockentry.outsupplier");
        e.getFieldKeys().add("stockentry.workprocedureid");
        e.getFieldKeys().add("stockentry.workstation");
        // 作业描述
        e.getFieldKeys().add("stockentry.operationdesc");
        // 仓库
        e.getFieldKeys().add("stockentry.warehouseid");
        // 仓位
        e.getFieldKeys().add("stockentry.location");
        // 反冲方式
        e.getFieldKeys().add("stockentry.isbackflush");
        //开工转
        e.getFieldKeys().add("stockentry.beginworkbf");
    }

    /**
     * 工单选择批号执行框架，提交操作前执行，负责子批号回写
     * @param e beforeExecuteOperationTransaction事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 判断工单选择批号参数：是否启用批号管理，如果未启用则不执行下面的代码
        if(MftOrderSelectLotMain.isUseLotMainFile()) {
            // The operation key "submit" and the entry name "stockentry" tell the shared helper
            // which operation and which entry collection to match lots on; all entities of the
            // operation are passed in one call.
            MftOrderSelectLotMain.matchBillLotId(e.getDataEntities(), "submit", "stockentry");
        }
    }
}

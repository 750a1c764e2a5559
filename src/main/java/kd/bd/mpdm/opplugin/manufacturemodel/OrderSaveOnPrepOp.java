/*
 * Lists the fields the production order save operation requests for each order. Bare keys name
 * header fields such as billno, creator and the plan times. Keys with the treeentryentity prefix
 * name columns of the order's entry rows, such as status, quantity, unit and source fields. Among
 * them, treeentryentity.sourcebillnumber is the field OrderSaveAfterExeOp reads to find orders
 * whose source bill already has a merge order. billno is the field it collects for the
 * component-list event.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 生产订单保存操作属性准备事件
 */
public class OrderSaveOnPrepOp extends AbstractOperationServicePlugIn {

	/**
	 * Every key is added without any condition, so each save requests the same fields however many
	 * orders it carries. The dotted treeentryentity paths put each column under the entry
	 * collection rather than the order header. Header fields are grouped first, then the fields
	 * kept for component-list updates, then entry-row fields, then header planning fields such as
	 * noextendbom, planscope, supplyrule and entrustdept. A field that the stock code in
	 * OrderOpUtils or the plugins in this package read from an order belongs in this list for the
	 * save operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// 为保证生产订单更新组件清单的效率，尽量减少属性加载
		/*
		 * 生产订单创建交换类
		 */
		e.getFieldKeys().add("transactiontype");
		/*
		 * BOM
		 */
		e.getFieldKeys().add("bomid");
		// 生产开始时间
		e.getFieldKeys().add("planbegintime");
		// 生产结束时间
		e.getFieldKeys().add("planendtime");
		// 生产业务单元
		e.getFieldKeys().add("org");
		// BOM展开到期时间
		e.getFieldKeys().add("expendbomtime");
		// 计划产量
		e.getFieldKeys().add("qty");

		/*
		 * 以下字段为自定义更新组建清单使用
		 */
		// 生产订单编号
		e.getFieldKeys().add("billno");
		// BOM
		e.getFieldKeys().add("bomid");
		// 物料编码
		e.getFieldKeys().add("material");
		// 批号 由MRP批量计算时需要赋值
		e.getFieldKeys().add("batchno");
		// 辅助属性
		e.getFieldKeys().add("auxproperty");
		// 入库组织
		e.getFieldKeys().add("inwardept");
		// 仓库
		e.getFieldKeys().add("warehouse");
		// 仓位
		e.getFieldKeys().add("location");
		// 管制数量
		e.getFieldKeys().add("iscontrolqty");
		// 订单类型
		e.getFieldKeys().add("producttype");
		// 业务类型
		e.getFieldKeys().add("biztype");

		// 制单人
		e.getFieldKeys().add("creator");
		// 制单时间
		e.getFieldKeys().add("createtime");

		//设置用于计算组件清单和标识判断的辅助属性
		e.getFieldKeys().add("treeentryentity.auxproperty");

		// 生产开始时间
		e.getFieldKeys().add("planbegintime");
		//替代号
		e.getFieldKeys().add("treeentryentity.replaceno");
		//工艺路线
		e.getFieldKeys().add("treeentryentity.processroute");
		//行号
		e.getFieldKeys().add("treeentryentity.seq");
		//物料
		e.getFieldKeys().add("treeentryentity.material");
		//单位
		e.getFieldKeys().add("treeentryentity.unit");
		//生产部门
		e.getFieldKeys().add("treeentryentity.producedept");
		//BOM
		e.getFieldKeys().add("treeentryentity.bomid");
		//计划产量
		e.getFieldKeys().add("treeentryentity.qty");

		//单据编号（生产订单）
		e.getFieldKeys().add("headbillno");
		// 来源单据类型
		e.getFieldKeys().add("treeentryentity.sourcebilltype");
		// 物料主数据
		e.getFieldKeys().add("treeentryentity.materielmasterid");
		// 物料配置编码
		e.getFieldKeys().add("treeentryentity.configuredcode");
		// 跟踪号
		e.getFieldKeys().add("treeentryentity.tracknumber");
		//项目
		e.getFieldKeys().add("treeentryentity.bdproject");
		// 计划状态
		e.getFieldKeys().add("treeentryentity.planstatus");
		// 领料状态
		e.getFieldKeys().add("treeentryentity.pickstatus");
		// 任务状态
		e.getFieldKeys().add("treeentryentity.taskstatus");
		// 业务状态
		e.getFieldKeys().add("treeentryentity.bizstatus");
		// 物料版本号
		e.getFieldKeys().add("treeentryentity.manuversion");
		// ECN版本号
		e.getFieldKeys().add("treeentryentity.ecnversion");
		// 基本单位
		e.getFieldKeys().add("treeentryentity.baseunit");
		// 基本数量
		e.getFieldKeys().add("treeentryentity.baseqty");
		// 检验入库上限
		e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
		// 检验入库下限
		e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
		// 工作中心
		e.getFieldKeys().add("treeentryentity.workcenter");
		//辅助数量
		e.getFieldKeys().add("treeentryentity.auxptyqty");
		//辅助单位
		e.getFieldKeys().add("treeentryentity.auxptyunit");
		//批号
		e.getFieldKeys().add("treeentryentity.lot");
		//物料清单（物料类型）
		e.getFieldKeys().add("treeentryentity.materielinv");
		//计划准备时间
		e.getFieldKeys().add("treeentryentity.planpreparetime");
		//物料清单对应的物料父件
		e.getFieldKeys().add("treeentryentity.materialspread");
		//来源分录标识
		e.getFieldKeys().add("treeentryentity.sourceentryseq");
		//父分录标识
		e.getFieldKeys().add("treeentryentity.pid");

		//工序分录id
		e.getFieldKeys().add("treeentryentity.oprentryid");
		//来源订单分录标识
		e.getFieldKeys().add("treeentryentity.srcorderentryid");
		// 质检组织
		e.getFieldKeys().add("treeentryentity.qualityorg");
		// 是否需检验
		e.getFieldKeys().add("treeentryentity.isinspection");
		//是否可批量报工
		e.getFieldKeys().add("treeentryentity.isconreportqty");
		//最大报工数
		e.getFieldKeys().add("treeentryentity.repmaxqty");
		//最小可报工数
		e.getFieldKeys().add("treeentryentity.repminqty");
		//来源单据编号
		e.getFieldKeys().add("treeentryentity.sourcebillnumber");
		// 不展开子层BOM
		e.getFieldKeys().add("noextendbom");
		// 计划范围
		e.getFieldKeys().add("planscope");
		//供应策略
		e.getFieldKeys().add("supplyrule");

		//委外部门
		e.getFieldKeys().add("entrustdept");
		//计划器
		e.getFieldKeys().add("treeentryentity.programme");
	}
}

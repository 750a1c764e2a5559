/*
 * Lists the fields loaded for production order audit and unaudit. It is a shorter set centred on
 * plan status and dates, and its stockentry keys reach a second entry collection for lead time and
 * demand date.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 生产订单反审核、审核操作属性准备事件
 */
public class OrderUnAuditAndAuditOnPrepOp extends AbstractOperationServicePlugIn {

	/**
	 * Header keys come first, then treeentryentity columns for order type, configuration code,
	 * tracking number and source bill number, then the stockentry columns.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// 为保证生产订单更新组件清单的效率，尽量减少属性加载
		/*
		 * 计划状态
		 */
		e.getFieldKeys().add("planstatus");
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
		// 计划状态
		e.getFieldKeys().add("planstatus");
		// 审核计划下达日期/取消计划下达日期
		e.getFieldKeys().add("plansuretime");

		// 订单类型
		e.getFieldKeys().add("treeentryentity.producttype");

		// 物料配置编码
		e.getFieldKeys().add("treeentryentity.configuredcode");
		// 跟踪号
		e.getFieldKeys().add("treeentryentity.tracknumber");
		// 来源单据编号
		e.getFieldKeys().add("treeentryentity.sourcebillnumber");


		// 提前期
		e.getFieldKeys().add("stockentry.leadtime");
		// 需求日期
		e.getFieldKeys().add("stockentry.demanddate");
	}

}

/*
 * Handles component lists for production orders on submit with the same two-path scheme used on
 * save, but without the merge-order filter. If OrderOpUtils.isGenStockByEvent returns false for
 * the manustock option and order count, beforeExecuteOperationTransaction fills the shared
 * collections and endOperationTransaction passes them to updateStock and then handleStock. If it
 * returns true, only afterExecuteOperationTransaction acts, sending the order numbers by event.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 生产订单提交操作后事件
 */
public class OrderSubmitAfterExeOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(OrderSaveAfterExeOp.class);

	// 存储保存组件清单
	private List<DynamicObject> savedataEntities = new ArrayList<>();
	// 存储更新组件清单
	private List<DynamicObject> updatedataEntities = new ArrayList<>();
	// 存储删除组建清单ID
	private Set<Long> deleteStockIds = new HashSet<>();

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);
		String stockname = getOption().getVariableValue("manustock");
		int length = e.getDataEntities().length;
		if (OrderOpUtils.isGenStockByEvent(stockname, length)){
			return;
		}
		// The operation result is passed to beforeExeData together with the collections it fills.
		OperationResult op = this.getOperationResult();
		OrderOpUtils.beforeExeData(e, this.savedataEntities, this.updatedataEntities, this.deleteStockIds,logger, stockname, op);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		int length = e.getDataEntities().length;
		String stockname = getOption().getVariableValue("manustock");
		if (OrderOpUtils.isGenStockByEvent(stockname, length)) {
			return;
		}
		// Uses the collections filled by beforeExecuteOperationTransaction, so that hook must run
		// first in the same operation.
		OrderOpUtils.updateStock(e, this.savedataEntities, this.updatedataEntities);
		OrderOpUtils.handleStock(stockname, this.savedataEntities, this.updatedataEntities, this.deleteStockIds, logger);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		String stockname = getOption().getVariableValue("manustock");
		//根据配置和单据数量判断是否通过事件生成组件清单
		int length = e.getDataEntities().length;
		if (!OrderOpUtils.isGenStockByEvent(stockname, length)){
			return;
		}

		Set<String> billNos = new HashSet<>(16);
		DynamicObject[] bills = e.getDataEntities();
		// With no bills, the empty set is still passed on. A bill number that appears twice is
		// sent once.
		if (bills != null && bills.length > 0){
			for (DynamicObject bill : bills) {
				billNos.add(bill.getString("billno"));
			}
		}
		// 发送事件生成组件清单
		OrderOpUtils.sendEventGenStock(billNos);
	}
}

/*
 * Recomputes the issue-related quantities on each component-list entry of the operated bills from
 * the issue, return and feed bills linked to those entries, then derives the pushable and unissued
 * quantities and saves the bills inside the operation transaction. beginOperationTransaction
 * drives the work: it gathers every entry into a map keyed by entry id, and each calQty call
 * queries one kind of linked bill and overwrites one quantity field on all entries in that map.
 * The two formula methods read those freshly set fields, so they must run after the calQty calls
 * and before the save. After the transaction, the used quantities are recalculated per linked
 * order entry through StockCulUtils.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 父类是AbstractOperationServicePlugIn
 * 功能是计算领用数量、退料数量、补料数量、实发数量、已发数量、累计使用数量、累计剩余数量
 */
public class StockUpdateQtyOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(StockUpdateQtyOp.class);
	private static final String KEY_BILLENTRY = "stockentry";
	private static final String KEY_ORDERID = "orderid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads onto the data entities the fields that the transaction reads and writes, including
		// the entry quantities, demandqty, iscannegative and orderentryid.
		List<String> filds = e.getFieldKeys();
		filds.add(KEY_BILLENTRY);
		filds.add("billstatus");
		filds.add(KEY_ORDERID);
		filds.add("orderentryid");
		filds.add("transactiontypeid");// 单据类型
		filds.add("stockentry.rejectedqty");
		filds.add("stockentry.actissueqty");
		filds.add("stockentry.cansendqty");
		filds.add("stockentry.unissueqty");
		filds.add("stockentry.outqty");
		filds.add("stockentry.extraratioqty");
		filds.add("stockentry.demandqty");
		filds.add("stockentry.feedingqty");
		filds.add("stockentry.scrapqty");
		filds.add("iscannegative");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		List<Long> stockEntryList = new ArrayList<Long>(16);
		// The map holds every entry of every bill, so each calQty call resets all entries, not
		// only those that have linked bills.
		Map<Long, DynamicObject> stockEntryMap = new HashMap<Long, DynamicObject>(16);
		// 筛选出组件分录
		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject obj = dataArray[i];
			DynamicObjectCollection stockEntrys = obj.getDynamicObjectCollection(KEY_BILLENTRY);
			for (DynamicObject stockEntry : stockEntrys) {
				stockEntryList.add((Long) stockEntry.getPkValue());
				stockEntryMap.put((Long) stockEntry.getPkValue(), stockEntry);
			}
		}

		// All four queries read this one bill entity and tell issue, return and feed bills apart
		// by billtype.billformid rather than by entity.
		String entityName = "im_mdc_mftproorder";
		String returnEntityName = "im_mdc_mftreturnorder";
		String feedEntityName = "im_mdc_mftfeedorder";

		// 委外组件清单使用委外的出入库单据
		if (dataArray.length > 0 && "om_mftstock".equals(dataArray[0].getDataEntityType().getName())) {
			// Only the first bill's type is checked, so a batch is treated as entirely outsourced
			// or entirely in-house.
			entityName = "im_mdc_omoutbill";
			returnEntityName = "im_mdc_omreturnbill";
			feedEntityName = "im_mdc_omfeedbill";
		}
		// 1.实发数量
		String fieldName = "billtype.billformid";
		String selectFieldName = "billentry.baseqty,billentry.mainbillentryid";
		// Links each bill entry to a component entry through mainbillentryid, and the second
		// filter keeps virtual bills out of every query.
		QFilter filter = new QFilter("billentry.mainbillentryid", "in", stockEntryList);
		QFilter filter1 = new QFilter("isvirtualbill", "=", Boolean.FALSE);
		logger.info("----------------------------计算关联数量开始：");
		// startdate is taken once, so each logged time is the total elapsed since this point, not
		// the time of a single step.
		Long startdate = System.currentTimeMillis();
		// The actual issued quantity counts only audited issue bills, those with status C.
		DynamicObjectCollection actissuebills = QueryServiceHelper.query(entityName, selectFieldName,
				new QFilter[] { filter, filter1, new QFilter(fieldName, "=", entityName),
						new QFilter("billstatus", "=", "C") });
		calQty(actissuebills, stockEntryMap, "actissueqty");// 计算实发数量
		logger.info("----------------------------计算实发数量结束,耗时："
				+ (System.currentTimeMillis() - startdate.longValue()) + "ms----------------------------");
		// 1.5 已发数量
		DynamicObjectCollection outbills = QueryServiceHelper.query(entityName, selectFieldName,
				new QFilter[] { filter, filter1, new QFilter(fieldName, "=", entityName) });
		// The issued quantity reuses the issue query without the status filter, so bills in any
		// status are counted.
		calQty(outbills, stockEntryMap, "outqty");// 计算下推领料数量
		logger.info("----------------------------计算下推领料数量结束,耗时："
				+ (System.currentTimeMillis() - startdate.longValue()) + "ms-----------------------------");
		// 2.退料数量
		DynamicObjectCollection rejectedbills = QueryServiceHelper.query(entityName, selectFieldName, new QFilter[] {
				filter, filter1, new QFilter(fieldName, "=", returnEntityName), new QFilter("billstatus", "=", "C") });
		// Return and feed quantities likewise count only audited bills of their own bill form.
		calQty(rejectedbills, stockEntryMap, "rejectedqty");
		logger.info("----------------------------计算退料数量结束,耗时："
				+ (System.currentTimeMillis() - startdate.longValue()) + "ms------------------------------");
		// 3.补料数量
		DynamicObjectCollection feedingbills = QueryServiceHelper.query(entityName, selectFieldName, new QFilter[] {
				filter, filter1, new QFilter(fieldName, "=", feedEntityName), new QFilter("billstatus", "=", "C")});
		calQty(feedingbills, stockEntryMap, "feedingqty");
		logger.info("----------------------------计算补料数量结束,耗时："
				+ (System.currentTimeMillis() - startdate.longValue()) + "ms-------------------------------");
		// 5.计算下推未发数量和下推可发数量
		for (Map.Entry<Long, DynamicObject> result : stockEntryMap.entrySet()) {
			DynamicObject stockEntry = result.getValue();
			// cansendqty and unissueqty read the actissueqty, rejectedqty and feedingqty values
			// set just above, so these lines must stay after the calQty calls.
			stockEntry.set("cansendqty", aculCanSendQty(stockEntry));
			stockEntry.set("unissueqty", aculUnSendQty(stockEntry));// unissueqty剩余领料
		}
		Long elapsed = System.currentTimeMillis() - startdate;
		logger.info("----------------------------计算下推未发数量结束,耗时："
				+ elapsed + "ms------------------------------");
		// 更新时保存更新后的值
		SaveServiceHelper.save(dataArray);
		logger.info("----------------------------保存组件清单数量结束,耗时："
				+ (System.currentTimeMillis() - startdate.longValue()) + "ms---------------------------------");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Runs after the transaction has saved the bills; bills without an order entry are
		// skipped, so the list may be empty.
		Long startdate = System.currentTimeMillis();
		List<Long> orderEntryIdList = new ArrayList<>(16);
		DynamicObject[] stocks = e.getDataEntities();
		String orderName = "pom_mftorder";
		for (DynamicObject stock : stocks) {
			DynamicObject orderentry = stock.getDynamicObject("orderentryid");
			if(orderentry != null) {
				orderEntryIdList.add((Long) orderentry.getPkValue());
			}
		}
		// The order entity defaults to pom_mftorder, and only the first bill's type switches it to
		// om_mftorder or prop_mftorder.
		if (stocks.length > 0 && "om_mftstock".equals(stocks[0].getDataEntityType().getName())) {
			orderName = "om_mftorder";
		}else if (stocks.length > 0 && "prop_mftstock".equals(stocks[0].getDataEntityType().getName())) {
			orderName = "prop_mftorder";
		}
		// Used quantities are recalculated from the order side, keyed by the collected order entry
		// ids.
		StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, orderName);		
		Long elapsed = System.currentTimeMillis() - startdate;
		logger.info("----------------------------计算下推已消耗数量结束,耗时："
				+ elapsed + "ms---------------------------------");
	}

	private void calQty(DynamicObjectCollection bills,
			Map<Long, DynamicObject> stockEntryMap, String qtyName) {
		// Sums baseqty per component entry id over the query rows, which are bill entry rows; for
		// example, two rows for entry 100 with 5 and 3 give 8.
		Map<Long, BigDecimal> qtyByEntryId = new HashMap<Long, BigDecimal>();
		for (DynamicObject bill : bills) {
			Long mainbillentryid = bill.getLong("billentry.mainbillentryid");
			BigDecimal baseqty = bill.getBigDecimal("billentry.baseqty");
			BigDecimal total = qtyByEntryId.get(mainbillentryid);
			if (total == null) {
				total = baseqty;
			} else {
				total = total.add(baseqty);
			}
			qtyByEntryId.put(mainbillentryid, total);
		}
		for (Map.Entry<Long, DynamicObject> result : stockEntryMap.entrySet()) {
			Long key = result.getKey();
			DynamicObject stockEntry = result.getValue();
			BigDecimal qty = qtyByEntryId.get(key);
			// Entries with no linked bills get zero rather than keeping their old value.
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}
			// A negative sum is stored as its absolute value, so a total of -4 becomes 4.
			if (qty.compareTo(BigDecimal.ZERO) < 0) {
				qty = BigDecimal.ZERO.subtract(qty);
			}
			stockEntry.set(qtyName, qty);
			// When iscannegative is set, the actual issued quantity is replaced by demandqty
			// whatever the bills summed to; the other quantities are not affected.
			if(stockEntry.getBoolean("iscannegative") && "actissueqty".equals(qtyName)) {
				stockEntry.set(qtyName,stockEntry.get("demandqty"));//不使用默认值为0
			}
		}
	}

	/**
	 * 下推可发数量= 扩充数量+ 退料数量-实发数量-补料数量-报废数量
	 */
	public static Object aculCanSendQty(DynamicObject stockEntry) {
		// A null entry yields zero, and any missing quantity counts as zero. The result is floored
		// at zero: an extraratio of 110 plus 10 rejected, minus 100 actually issued, 5 fed and 2
		// scrapped, gives 13, while 130 actually issued would give -17 and return 0.
		if (stockEntry != null) {
			BigDecimal demand = stockEntry.getBigDecimal("extraratioqty");// 扩充数量
			BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");// 实发数量
			BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");// 退料数量
			BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");// 补料数量
			BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");// 报废数量
			BigDecimal cansend = BigDecimal.ZERO;
			cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
			cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
			cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
			cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
			cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
			if (cansend.compareTo(BigDecimal.ZERO) < 0) {
				cansend = BigDecimal.ZERO;
			}
			return cansend;
		} else {
			return BigDecimal.ZERO;
		}

	}

	/**
	 * 下推未发数量=需求数量+ 退料数量 -实发数量-补料数量-报废数量
	 */
	public static Object aculUnSendQty(DynamicObject stockEntry) {
		// Uses the same formula but starts from demandqty and has no floor, so the result can be
		// negative: a demand of 100 with 120 actually issued and nothing else gives -20.
		if (stockEntry != null) {
			BigDecimal demand = stockEntry.getBigDecimal("demandqty");// 需求数量
			BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");// 实发数量
			BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");// 退料数量
			BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");// 补料数量
			BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");// 报废数量
			BigDecimal cansend = BigDecimal.ZERO;
			cansend = cansend.add(demand == null ? BigDecimal.ZERO :demand);
			cansend = cansend.add(rejecte == null ? BigDecimal.ZERO :rejecte);
			cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO :actissue);
			cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
			cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
			return cansend;
		} else {
			return BigDecimal.ZERO;
		}
	}

}

/*
 * Blocks the update of component lists whose order entry came from a merged order or from a split,
 * or was itself split, by adding one error per offending bill. A first pass gathers the linked
 * order entry ids, and one query sorts them into three sets. A second pass checks each bill
 * against those sets and the merge table and joins all its messages into one error.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 父类是AbstractValidator重写validate() 
 * 校验拆分的不能修改组件清单
 *
 */
public class StockUpdateSplitValidator extends AbstractValidator {
	
	public void validate() {
		Set<Long> orderEntryIds = new HashSet<>(10);
		Set<Long> orderSplitEntryIds = new HashSet<>(10);
		Set<Long> orderEntryIdsBySplit = new HashSet<>(10);
		Set<Long> orderEntryIdsSourcePlan = new HashSet<>(10);
		String entityType = "pom_mftorder";
		for(ExtendedDataEntity extendedDataEntity:this.dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Once any bill is an om_mftstock, all order entries are looked up in om_mftorder.
			if("om_mftstock".equals(dataEntity.getDataEntityType().getName())) {
				entityType = "om_mftorder";
			}
			DynamicObject orderentryf7 = dataEntity.getDynamicObject("orderentryid");
			if(null != orderentryf7) {
				orderEntryIds.add(orderentryf7.getLong("id"));
			}
		}
		if(orderEntryIds.size() > 0) {
			QFilter qf = new QFilter("treeentryentity.id", "in", orderEntryIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType, "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.totalsplitqty,treeentryentity.srcsplitbillseq,treeentryentity.omsrcsplitbillseq,treeentryentity.srcsplitbillnumber", qf.toArray(), null)) {
				for (Row row : dataSet) {
					BigDecimal totalsplitqty = row.getBigDecimal("treeentryentity.totalsplitqty");//拆分数量
					Long orderEntryid = row.getLong("treeentryentity.id");
					// A positive total split quantity marks an entry that has been split, a
					// non-empty source split bill number marks one produced by a split, and a
					// source type of mps_scheduleplan marks one that came from the schedule plan.
					if (totalsplitqty.compareTo(BigDecimal.ZERO) > 0) {
						orderSplitEntryIds.add(orderEntryid);		
					}
					String srcsplitbillnumber = row.getString("treeentryentity.srcsplitbillnumber");
					if(StringUtils.isNotEmpty(srcsplitbillnumber)) {
						orderEntryIdsBySplit.add(orderEntryid);
					}
					String sourceBillType = row.getString("treeentryentity.sourcebilltype");
					if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {
						orderEntryIdsSourcePlan.add(orderEntryid);
					}
				}
			}
		}
		String entityName = null;
		for (int i = 0; i < dataEntities.length; i++) {
			StringBuilder err = new StringBuilder(300);
			DynamicObject stock = dataEntities[i].getDataEntity();
			entityName = stock.getDataEntityType().getName();
			String disPlayName = stock.getDataEntityType().getDisplayName().getLocaleValue();
			// Reaching an om_componentlist bill ends the whole validation, so it and every bill
			// after it are left unchecked, while errors already added for earlier bills stay.
			if("om_componentlist".equals(entityName)) {
				return;
			}
			long orderid;
			// 校验是否是合并工单产生的组件
			if (stock.get("orderid")==null || StringUtils.equals("", stock.getString("orderid").trim())) {
				orderid=0l;
			}else {
				orderid= Long.parseLong(stock.getString("orderid"));
			}
			if (orderid != 0l) {
				QFilter qFilter = new QFilter("mergeorderid", "=", orderid);
				// The bill is rejected when its order appears as a merged order in pom_ordermerge.
				boolean exists = QueryServiceHelper.exists("pom_ordermerge", qFilter.toArray());
				if (exists) {
					err.append(ResManager.loadKDString("合并工单产生的生产组件清单不允许更新组件清单", "StockUpdateSplitValidator_0", "bd-mpdm-opplugin", new Object[0]));
				}
			}
			DynamicObject orderentryf7 = stock.getDynamicObject("orderentryid");
			if (null != orderentryf7) {
				long orderentryid = orderentryf7.getLong("id");
				// Entries produced by a split are rejected unless they came from the schedule
				// plan; an entry that was itself split is rejected regardless of its source, and
				// both messages can apply at once.
				if(orderEntryIdsBySplit.contains(orderentryid) && !orderEntryIdsSourcePlan.contains(orderentryid)){
					err.append(ResManager.loadKDString("拆分产生的组件清单不允许更新组件清单", "StockUpdateSplitValidator_1", "bd-mpdm-opplugin", new Object[0]));
				}
				if(orderSplitEntryIds.contains(orderentryid)){
					err.append(String.format(ResManager.loadKDString("拆分过的%s不允许更新组件清单", "StockUpdateSplitValidator_2", "bd-mpdm-opplugin", new Object[0]), disPlayName));
				}
			}
			// Messages are joined without separators and the failure suffix is appended once, so
			// each bill gets at most one error.
			if (!"".equals(err.toString())) {
				err.append("，");
				err.append(ResManager.loadKDString("更新失败。", "StockUpdateSplitValidator_3", "bd-mpdm-opplugin", new Object[0]));
				this.addErrorMessage(dataEntities[i], err.toString());
			}

		}
	}
}

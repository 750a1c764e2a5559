/*
 * Blocks unaudit and unsubmit of report bills when any of their sumentry rows is the source entry
 * of an im_mdc_mftproorder entry. Entry ids are collected with their seq and owning entity, and
 * one query finds the referencing rows. Each referenced entry gets one error on its own bill.
 */
package kd.bd.mpdm.opplugin.report.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportUnBackFlushValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = getOperateKey();
		// Any other operation key passes without checks.
		switch (operate) {
				// 反审核
				case "unaudit":
					// 反提交
				case "unsubmit": {
					this.checkExistsBackFlushBill();
					break;
				}
				default: {
				}
		}
	}

	/**
	 * 检查是否存在倒冲领料单
	 */
	private void checkExistsBackFlushBill() {
		// Maps each entry id to its seq and owning bill, so a query row can be traced back to the
		// bill that gets the error.
		Map<Long, Map<String, Object>> reportEntryIdAndSeqMap = new HashMap<>(16);
		List<Object> mftOrderRptEntryPks = new ArrayList<>(10);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection mftOrderRptEntrys = dataEntity.getDynamicObjectCollection("sumentry");
			if (null != mftOrderRptEntrys && !mftOrderRptEntrys.isEmpty()) {
				for (DynamicObject mftOrderRptEntry : mftOrderRptEntrys) {
					if (null != mftOrderRptEntry) {
						Object mftOrderRptEntryPk = mftOrderRptEntry.getPkValue();
						if (null != mftOrderRptEntryPk) {
							mftOrderRptEntryPks.add(mftOrderRptEntryPk);

							Map<String, Object> infoMap = new HashMap<>();
							infoMap.put("seq", mftOrderRptEntry.getInt("seq"));
							infoMap.put("extendedDataEntity", extendedDataEntity);

							// The key is parsed from the primary key's text so it matches the long
							// read from the query row.
							reportEntryIdAndSeqMap.put(Long.parseLong(mftOrderRptEntryPk.toString()), infoMap);
						}
					}
				}
			}
		}

		// With no entry ids, no query is run and nothing is flagged.
		if (!mftOrderRptEntryPks.isEmpty()) {
			QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", mftOrderRptEntryPks);
			Set<Long> remindReportEntryIds = new HashSet<>(16);
			DataSet dataSet = null;
			try {
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftproorder",
						"id,billentry.srcbillentryid", new QFilter[] { qfilter }, null);
				if (null != dataSet) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						long reportEntryId = row.getLong("billentry.srcbillentryid");
						// Several order rows can point at the same report entry, and the set keeps
						// it to one message per entry.
						if (remindReportEntryIds.contains(reportEntryId)) {
							continue;
						}
						remindReportEntryIds.add(reportEntryId);
						Map<String, Object> infoMap = reportEntryIdAndSeqMap.get(reportEntryId);
						int seq = (int) infoMap.get("seq");
						ExtendedDataEntity extendedDataEntity = (ExtendedDataEntity) infoMap.get("extendedDataEntity");
						addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录存在倒冲领料单，不允许反审核。", "ReportUnBackFlushValidator_1", "bd-mpdm-opplugin", new Object[0]), seq));
					}
				}
			} finally {
				// The dataset is closed in finally so it is released even if building a message
				// throws.
				if (null != dataSet) {
					dataSet.close();
				}
			}
		}
	}
}

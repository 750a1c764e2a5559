/*
 * Runs the production process document's operations inside the transaction. Before commit, the
 * operation key picks the action. Save and submit copy numbering fields into numeric fields. Audit
 * sets the total input quantity of operation 10 and updates manufacturing stock, while unaudit
 * clears the totals. The status operations change work-order entry statuses for the entry IDs
 * passed in the "operateOption" variable. After commit, a status operation reads begin and
 * un-begin work-order entry ID sets from a per-account distributed cache, sends them to
 * OrderBookDateService to set or remove begin book dates, and then empties those cache entries.
 * The order bill type, order name and stock bill type come from operation option variables, with
 * defaults.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 生产工艺 操作插件
 */
public class TechnicsTplOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		ManuftechUtil.setEntityColumn(e);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		// Keys not listed here change nothing, but the bills are still written back to the event
		// at the end.
		switch (operateKey) {
            case "save":
            	this.setOprNo(bills);
            	break;
			case "submit":
				this.setOprNo(bills);
				break;
			case "audit":
                // Read once per audit so that every bill in the batch updates the same stock bill
                // type.
                String stockBillType=this.getStockBillType();
                // Bills are keyed by the primary key of their mftentryseq reference. If two bills
                // share a key, the later one replaces the earlier one in the map, while the set
                // still holds the key once.
                Map<Long, DynamicObject> mftechMap = new HashMap<>(bills.length);
				Set<Long> mftSeqIDSet = new HashSet<Long>(bills.length);
				for (DynamicObject bill : bills) {
					// 工序号为10的工序，工序总投入数取工序数量
					DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
					for (DynamicObject entry : oprentrys) {
						// The comparison is on the string, so an oprno of "010" does not match.
						// Only the first entry numbered "10" is updated.
						if ("10".equals(entry.getString("oprno"))) {
							entry.set("oprtotalinqty", entry.get("oprqty"));
							break;
						}
					}
                    Long pkvalue = (Long) ((DynamicObject) bill.get("mftentryseq")).getPkValue();
                    //工单为委外修理单的，不更新库存
                    if(pkvalue != null && !getOrderBillType().equals("pom_mroorder")){
                    	mftechMap.put(pkvalue, bill);
                    	mftSeqIDSet.add(pkvalue);
                    }
				}

				//更新库存
				CheckManuOrderUtil.updateManuStock(stockBillType, mftechMap, mftSeqIDSet);
				break;
			case "unaudit":
				// Every entry of every bill gets both accumulated totals reset to 0, whatever its
				// number.
				for (DynamicObject bill : bills) {
					DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
					for (DynamicObject entry : oprentrys) {
						// 投入、产出累计投入数
						entry.set("oprtotalinqty", 0);
						entry.set("oprtotaloutqty", 0);
					}
				}
				break;
			// Cancel and uncancel pass an empty status and differ only in the cancel flag. The
			// "un" operations pass the same status letter as their forward counterparts, so
			// CheckManuOrderUtil has to tell them apart by operateKey.
			case "donothing_cancel":
				this.changeStatus("", true,operateKey,bills);
				break;
			case "donothing_uncancel":
				this.changeStatus("", false,operateKey,bills);
				break;
			case "donothing_confirm":
				this.changeStatus("C", false,operateKey,bills);
				break;
			case "donothing_release":
				this.changeStatus("D", false,operateKey,bills);
				break;
			case "donothing_start":
				this.changeStatus("E", false,operateKey,bills);
				break;
			case "donothing_finish":
				this.changeStatus("F", false,operateKey,bills);
				break;
			case "donothing_closed":
				this.changeStatus("G", false,operateKey,bills);
				break;
			case "donothing_unconfirm":
				this.changeStatus("C", false,operateKey,bills);
				break;
			case "donothing_unrelease":
				this.changeStatus("D", false,operateKey,bills);
				break;
			case "donothing_unstart":
				this.changeStatus("E", false,operateKey,bills);
				break;
			case "donothing_unfinish":
				this.changeStatus("F", false,operateKey,bills);
				break;
			case "donothing_unplan":
				this.changeStatus("B", false,operateKey,bills);
				break;
		}

		// Hands the modified array back to the operation so the changes are saved in this
		// transaction.
		e.setDataEntities(bills);
	}
	
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	super.afterExecuteOperationTransaction(e);
    	String operationKey = e.getOperationKey(); 
    	// Only the twelve status operations dispatched by changeStatus trigger the book-date
    	// write-back. Every other key falls to default.
    	switch (operationKey) {
			case "donothing_cancel":
			case "donothing_uncancel":
			case "donothing_confirm":
			case "donothing_release":
			case "donothing_start":
			case "donothing_finish":
			case "donothing_closed":
			case "donothing_unconfirm":
			case "donothing_unrelease":
			case "donothing_unstart":
			case "donothing_unfinish":
			case "donothing_unplan":
				String accountId = RequestContext.get().getAccountId();
				// The account ID prefix keeps each tenant's cached ID sets separate under the same
				// suffix.
				String cacheKey = accountId + "bd-mpdm-technicstplop";
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
				String beginWorkOrderEntryIdsStr = (String) cache.get("beginWorkOrderEntryIds");
				String unBeginWorkOrderEntryIdsStr = (String) cache.get("unBeginWorkOrderEntryIds");
				if(StringUtils.isNotEmpty(beginWorkOrderEntryIdsStr)){
					Set<Long> beginWorkOrderEntryIds= JSONObject.parseObject(beginWorkOrderEntryIdsStr,HashSet.class);
					if(!beginWorkOrderEntryIds.isEmpty()){
							// 回写工单开工日期
							DispatchServiceHelper.invokeBizService("bd", "mpdm", "OrderBookDateService","modBookDate",
									new Object[] {beginWorkOrderEntryIds, "beginbookdate", "om_mftorder", "beginwork" });
							// Resetting to "" makes the isNotEmpty test skip this entry next time.
							// A stored "[]" parses to an empty set, so it is neither dispatched
							// nor reset.
							cache.put("beginWorkOrderEntryIds","");
					}
				}
				if(StringUtils.isNotEmpty(unBeginWorkOrderEntryIdsStr)){
					Set<Long> unBeginWorkOrderEntryIds= JSONObject.parseObject(unBeginWorkOrderEntryIdsStr,HashSet.class);
					if(!unBeginWorkOrderEntryIds.isEmpty()){
							// 删除工单开工日期
							DispatchServiceHelper.invokeBizService("bd", "mpdm", "OrderBookDateService","modBookDate",
									new Object[] {unBeginWorkOrderEntryIds, "beginbookdate", "om_mftorder", "unbeginwork" });
							// Cleared only after the "unbeginwork" call, just like the begin set
							// above.
							cache.put("unBeginWorkOrderEntryIds","");
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 新增校验器
		e.addValidator(new TechnicsTplValidators());
	}

	/**
	 * 修改工序状态
	 * @param status 工序状态
	 * @param cancel 是否作废
	 * @param operateKey 操作编码
	 * @param bills 单据
	 */
	private void changeStatus(String status, boolean cancel, String operateKey, DynamicObject[] bills) {
        // The option variable holds a JSON array of work-order entry IDs. Without it, with a null
        // batch, or when the order bill type is "pom_mroorder", no status or time is changed.
        String optionValue = this.getOption().getVariableValue("operateOption");
		if (optionValue==null||"".equals(optionValue)||bills==null) {
		    return;
        }
        if("pom_mroorder".equals(getOrderBillType())){
		    return;
        }
		List<Object> entryIds = JSON.parseArray(optionValue, Object.class);

		// 生产工单单据标识||生产工单单据名称
		String  entityName = this.getOrderBillType();
		String orderName = this.getOrderBillName();

		// 更新工单行的开始时间结束时间
		ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(new Date(), operateKey,
				entryIds.stream().map(x -> Long.parseLong(x+"")).collect(Collectors.toSet()), bills);

		// 遍历工单分录ID
		for (Object entryId : entryIds) {
			// 遍历当前勾选工单
			for (DynamicObject technicsBill : bills) {
				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				CheckManuOrderUtil.changeEntryStatus(entityName, status, cancel, operateKey, entryId,
						technicsBill, entryCol, orderName);
			}
		}
    }

	/**
	 * 回写父行行号/自定义行号(序号)
	 * @param bills 生产工艺单
	 */
    private void setOprNo(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("oprentryentity");
			for (DynamicObject entry : entrys) {
				// Copies the integer values of oprparent and oprno into oprparentnum and oprnonum.
				entry.set("oprparentnum", entry.getInt("oprparent"));
				entry.set("oprnonum", entry.getInt("oprno"));
			}
		}
	}

    /**
	 * 以下三个方法从操作选项读取单据实体标识及名称，未设置时取默认值
     */
    protected String getOrderBillType(){
        // Defaults to "pom_mftorder". When the option carries the variable, its value is used as
        // given, even if it is empty.
        String name  = "pom_mftorder";
        if(this.getOption().containsVariable("orderBillType")){
            name = this.getOption().getVariableValue("orderBillType");
        }

        return name;
    }
    protected String getOrderBillName(){
        // The default is the localized name loaded from the bd-mpdm-opplugin resource.
        String name = ResManager.loadKDString("生产工单", "TechnicsTplOp_0", "bd-mpdm-opplugin", new Object[0]);
        if(this.getOption().containsVariable("orderBillName")){
            name = this.getOption().getVariableValue("orderBillName");
        }

        return name;
    }

    protected String getStockBillType(){
        // Defaults to "pom_mftstock" unless the option supplies "stockBillType".
        String name="pom_mftstock";
        if(this.getOption().containsVariable("stockBillType")){
            name=this.getOption().getVariableValue("stockBillType");
        }
        return name;
	}
}

/*
 * Fills in fields on bills created by a conversion, once field mapping is done. For each target
 * bill it sets the accounting org to the company of the business org. It then sets the settlement
 * currency to that company's base currency, and for each entry the unpicked quantities.
 * Return-apply bills (im_mdc_mftreturnapplybill) also get a QC org and a check-back flag on each
 * entry. The order matters: setOrg writes accountorg, which is then read to pick the currency.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 下推转换插件：设置质检组织、结算组织、结算币别及未领数量
 */
public class StockOrgCurrencyBotpPlugin extends AbstractConvertPlugIn {

    @Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString(); // 目标单据类型

		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

		for (int i = 0; i < entitys.length; i++) {

			ExtendedDataEntity entity = entitys[i];
			if (entity != null) {
				DynamicObject obj = entity.getDataEntity();
				if("im_mdc_mftreturnapplybill".equals(tgtMainType)) {
					setInspectOrg(obj);
				}
				// Must run before accountorg is read below, because setOrg is what fills it.
				setOrg(obj);
				DynamicObject accountOrg = obj.getDynamicObject("accountorg");
				// A missing accounting org becomes 0, which getCurrencyAndExRateTable turns into
				// an empty map, so settlecurrency is left unset.
				setCurrency(obj, accountOrg == null ? 0L : accountOrg.getLong("id"));
				for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
					// Unpicked quantity is the approved quantity minus what was already issued;
					// for example, auditqty 10 and useoutqty 3 give unpickqty 7. The base-unit
					// pair is worked out the same way.
					dyn.set("unpickqty", dyn.getBigDecimal("auditqty").subtract(dyn.getBigDecimal("useoutqty")));
					dyn.set("unpickbaseqty",
							dyn.getBigDecimal("auditbaseqty").subtract(dyn.getBigDecimal("useoutbaseqty")));
				}
			}
		}
	}

    /**
     * 赋值质检组织
     * @param obj 目标单据
     */
	private void setInspectOrg(DynamicObject obj) {
		// Each entry's qcorg is cleared and rebuilt from the bill's inventory org. It uses the org
		// itself if its fisqc flag is true, otherwise the first org below it in view 06, otherwise
		// the first org in view 06 at all.
		for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
			dyn.set("qcorg", null);
			//取单据的库存组织
			DynamicObject entryReqOrg = obj.getDynamicObject("invorg");
			if (entryReqOrg == null) {
				// With no inventory org the whole method returns, after clearing qcorg on the
				// first entry only; later entries keep their mapped values.
				return;
			}
			Object invorg = obj.get("invorg");
			Long invOrgId = getDyObjId(invorg);
			//检查库存组织是否有质检资格
			if(checkOrgWithFisqc(invOrgId, "fisqc")) {
				dyn.set("qcorg", invorg);
			}
			else {
				//列出库存组织在视图"06"下的下游组织
				List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", invOrgId, Boolean.TRUE);
				if (toOrgs.size()>0) {
					dyn.set("qcorg", toOrgs.get(0));
				} else {
					//取视图"06"下的第一个组织
					List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", Boolean.FALSE);
					if(orgIds.size()>0) {
						dyn.set("qcorg", orgIds.get(0));
					}
				}
			}
			
			Object material = dyn.get("materielmasterid");
			Long materialMasterId = getDyObjId(material);
			Set<Object> materialMasterIds = new HashSet<>(16);
			materialMasterIds.add(materialMasterId);
			Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds, invOrgId);
			// A non-empty result means the material has a QC-required inspection config for this
			// inventory org, so the entry is flagged for check-back.
			if (materialQCIsTrueInfo != null && materialQCIsTrueInfo.size()>0) {
				dyn.set("checkback", Boolean.TRUE);
			}
		}
	}
	
	/**
	 * Returns keys of the form masterId_orgId (for example 1001_200) for each material whose
	 * audited (status C), enabled inspection config, as seen from the org, has a row of inspection
	 * type qcpp-005_S with nocheckflag off. It returns null, not an empty set, for an empty id
	 * set, for a null or zero org, and when the cache load gives null.
	 */
	public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet, Long orgID) {
        if (materialIDSet == null || materialIDSet.size() < 1 || orgID == null || orgID.longValue() == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", orgID));
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
            "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());
        if (dyMap == null) {
            return null;
        }
        Set<String> returnMaterialIDSet = new HashSet<String>(10);
        for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryeEntity) {
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                // One matching row is enough; the flag is never reset within a config, so later
                // rows cannot clear it.
                if ("qcpp-005_S".equals(number) && !nocheckflag) {
                    isUpdateFlag = true;
                }
            }
            // 拼接是否质检物料--对应组织
            if (isUpdateFlag) {
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() + "_" + orgID);
            }
        }
        return returnMaterialIDSet;
    }
	
	/**
	 * Reads the named boolean role field of the org from cache; an org that cannot be loaded
	 * counts as false.
	 */
	public static boolean checkOrgWithFisqc(Long orgId, String orgRole) {
        boolean result = false;
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", orgRole);
        if (null != org) {
            result = org.getBoolean(orgRole);
        }
        return result;
    }
	
	/**
	 * Accepts either a loaded DynamicObject, using its id, or a bare Long id; null and any other
	 * type give null.
	 */
	public static Long getDyObjId(Object dyObj) {
	    if (dyObj==null) {
	        return null;
	    }
	    if (dyObj instanceof DynamicObject) {
	        return ((DynamicObject)dyObj).getLong("id");
	    }
	    else if (dyObj instanceof Long) {
	        return (Long) dyObj;
	    }
	    return null;
	}

	/**
	 * 将业务组织所属的公司赋值给记账组织
	 * @param obj
	 */
	private void setOrg(DynamicObject obj) {
		DynamicObject bizOrg = obj.getDynamicObject("org");
		// Nothing changes when the business org is empty, so a mapped accountorg is kept in that
		// case.
		if (bizOrg != null) {
			Long bizOrgId = (Long) bizOrg.getPkValue();
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, false, true);
			Object settleOrgId = null;
			if (map != null) {
				settleOrgId = map.get("id");
			}
			obj.set("accountorg", BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org", "id"));
		}
	}
	
	/**
	 * Fills applydept with the first department of the current user that belongs to the apply org,
	 * preferring non-part-time posts; the field is cleared when none match.
	 */
	private void applyUserInit(DynamicObject obj) {
		DynamicObject applyOrg = obj.getDynamicObject("org");
		if(applyOrg == null) {
		    return;
		}
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter});
        
        List<DynamicObject> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        
        if (CollectionUtils.isNotEmpty(union)) {
            obj.set("applydept", union.get(0));
        }else {
            obj.set("applydept",null);
        }
    }
	
	/**
	 * Keeps the user's departments that fall under the org's admin relation; when that relation is
	 * empty, every department passes. Main posts are inserted at the front and part-time posts
	 * appended, so entries [A part-time, B main] give [B, A].
	 */
	private List<DynamicObject> getUserDeptAndOrgDeptUnion(DynamicObject applyUser,DynamicObject applyOrg){
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<DynamicObject> depts = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if (dpt==null) {
                 continue;
            }
            Long id = dpt.getLong("id");
            if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
                if (isPartJob) {
                    depts.add(dpt);
                }else {
                    depts.add(0,dpt);
                }
            }
        }
        return depts; 
    }

	/**
	 * 结算币别取结算组织的本位币
	 * 
	 * @param obj
	 * @param orgId
	 */
	private void setCurrency(DynamicObject obj, Long orgId) {
		// orgID 传的是记账组织
		Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
		// Keyed by org id so the currency id can be read back after the id set is loaded; here it
		// holds one entry.
		Map<Long, Long> currencyMap = new HashMap<>(128);
		if (null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)) {
			Long currency = currencyinfo.get("baseCurrencyID");
			if (currency != null && !currency.equals(0L)) {
				currencyMap.put(orgId, currency);
				// 准备用来初始化界面的币别等对象
				Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());

				QFilter filter = new QFilter("id", "in", baseCurrencyIds);
				Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency",
						new QFilter[] { filter });
				// settlecurrency is written only when the currency record is found; otherwise any
				// mapped value stays.
				if (MapUtils.isNotEmpty(bdCurrency)) {
					Long currencyId = currencyMap.get(orgId);
					obj.set("settlecurrency",bdCurrency.get(currencyId));
				}
			}

		}
	}


    /**
     * 根据组织信息加载对应的本位币和汇率表
     *
     * @param orgId
     * @return
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // 0 marks a missing accounting org; each failure case returns an empty map, not null.
        if (orgId.longValue() == 0)
            return Collections.emptyMap();
        Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (mapOrg == null || mapOrg.get("id") == null)
            return Collections.emptyMap();
        // The accounting info is read for the company of orgId, not for orgId itself; setCurrency
        // uses its baseCurrencyID key.
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
        if (map == null || map.size() == 0)
            return Collections.emptyMap();
        return map;
    }
}

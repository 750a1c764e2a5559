/*
 * Checks calendar settings on save and submit before they are stored. For each setting it requires
 * the org, workshop or work centre that matches object type A, B or C. It rejects a
 * type-and-object pair repeated within the same batch or already held by another stored
 * mpdm_calendarset record, and then checks the calendar rows. Each failing header check adds an
 * error and skips the rest of that setting, while the row checks report every bad row.
 */
package kd.bd.mpdm.opplugin.calendar;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产日历定义验证插件
 */
public class CalendarSetValidatorPlugin extends AbstractValidator {

	/**
	 * Resource project key passed with every ResManager.loadKDString lookup in this class.
	 */
	private final static String APPPARAM = "bd-mpdm-opplugin";
	
	@Override
	public void validate() {
		String operate = getOperateKey();
		ExtendedDataEntity[] dataEntities = getDataEntities();

		// Shared across the whole batch, so the second setting with the same key, for example
		// C_123, is the one reported.
		Set<String> repeatDataSet = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {

			DynamicObject data = dataEntities[i].getDataEntity();

			if ("submit".equals(operate) || "save".equals(operate)) {
				
				DynamicObject org = data.getDynamicObject("org");
				DynamicObject workCenter = data.getDynamicObject("workcenter");
				DynamicObject workShop = data.getDynamicObject("workshop");

				String type = data.getString("objecttype");
				String orgNamedesc = getOrgNameDesc();
				String workShopNamedesc = getWorkShopNameDesc();
				String workCenterNamedesc = getWorkCenterNameDesc();
				if ("A".equals(type) && org == null) {
					addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。",
							"CalendarSetValidatorPlugin_09", APPPARAM), orgNamedesc, orgNamedesc));
				} else if ("B".equals(type) && workShop == null) {
					addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。",
									"CalendarSetValidatorPlugin_09", APPPARAM), workShopNamedesc, workShopNamedesc));
				} else if ("C".equals(type) && workCenter == null) {
					addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。",
									"CalendarSetValidatorPlugin_09", APPPARAM), workCenterNamedesc, workCenterNamedesc));
				} else {
					
					// Reached only when the object for type A, B or C is set, or when the type is
					// something else, for which getBizId gives 0.
					Long bizId = getBizId(data);
					
					if(bizId == null || bizId.equals(0L)) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("未录入使用对象类型，不允许保存。",
								"CalendarSetValidatorPlugin_11", APPPARAM), workCenterNamedesc, workCenterNamedesc));
						continue;
					}
							
					String repeatKey = getRepeatKeys(data);
					if (!repeatDataSet.add(repeatKey)) {
						addErrorMessage(dataEntities[i], ResManager.loadKDString("本次进行批量保存时存在重复的对象类型和对象数据，不允许。",
								"CalendarSetValidatorPlugin_08", APPPARAM));
						continue;
					}
					
					Long setId = data.getLong("id");
					
					// Compares against stored records other than this one, so re-saving an
					// existing setting does not clash with itself.
					if(checkHasExistsData(bizId, type, setId)) {
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("已经存在相同对象类型及%1$s的日历设置数据，请切换节点后重试。",
                                "CalendarSetValidatorPlugin_10", APPPARAM),
                            "A".equals(type) ? orgNamedesc :"B".equals(type) ? workShopNamedesc : workCenterNamedesc));
						continue;
					}
					
					DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
					if ((entrys == null) || entrys.isEmpty())
						continue;
					Set<Long> calendarIdSet = new HashSet<>(16);
					// rowIndex counts every row, including rows without a calendar, so it stays
					// the 1-based position in the entry list.
					int rowIndex = 0;
					for (DynamicObject entry : entrys) {

						rowIndex++;
						DynamicObject calendar = entry.getDynamicObject("calendar");
						if(calendar == null) continue;
						
						// Only the first row holding a given calendar is checked for the usage
						// flags; later rows with the same calendar are reported as duplicates.
						if (calendarIdSet.add(calendar.getLong("id"))) {
							// For type A settings, at least one of production, planning or project
							// use must be ticked.
							if(("A".equals(data.getString("objecttype")))) {
								if(!entry.getBoolean("iseffectplan") && 
								   !entry.getBoolean("iseffectproduct") && 
								   !entry.getBoolean("iseffectproject")) {
									addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
											"第%1$s行分录的生产日历编码“%2$s”未勾选适用生产、适用计划、适用项目中的任一项，不允许保存。",
											"CalendarSetValidatorPlugin_07", APPPARAM),
											new Object[] {rowIndex,calendar.getString("number") }));
								}
							}
						}else {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("第%1$s行分录的生产日历编码“%2$s”重复，不允许保存。",
											"CalendarSetValidatorPlugin_06", APPPARAM),
											new Object[] { rowIndex, calendar.getString("number") }));
						}
					}
				}			
			}
		}
	}

    /**
     * Returns true if a stored setting of the same type already points at nodeId; a null or 0 node
     * never matches. When setId is null or 0, as for a new setting, every stored record counts.
     */
    private boolean checkHasExistsData(Long nodeId, String type, Long setId) {
        if (nodeId != null && !nodeId.equals(0L)) {
            String queryField = "A".equals(type) ? "org" : "B".equals(type) ? "workshop" : "workcenter";
            QFilter qfilter = new QFilter("objecttype", "=", type);
            qfilter.and(new QFilter(queryField, "=", nodeId));
            if ((setId != null) && !setId.equals(0L)) {
                qfilter.and(new QFilter("id", "<>", setId));
            }
            return QueryServiceHelper.exists("mpdm_calendarset", new QFilter[] {qfilter});
        }
        return false;
    }

	private String getRepeatKeys(DynamicObject data) {
		return data.getString("objecttype") + "_" + String.valueOf(getBizId(data));
	}

	/**
	 * Types C, B and A read the id of the workcenter, workshop or org in turn, which must be set;
	 * any other type gives 0.
	 */
	private Long getBizId(DynamicObject data) {
		if ("C".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("workcenter").getPkValue();
		} else if ("B".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("workshop").getPkValue();
		} else if ("A".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("org").getPkValue();
		} else {
			return 0L;
		}
	}

	private String getOrgNameDesc() {
		return ResManager.loadKDString("组织", "CalendarSetValidatorPlugin_01", APPPARAM);
	}
	
	private String getWorkShopNameDesc() {
		return ResManager.loadKDString("车间", "CalendarSetValidatorPlugin_02", APPPARAM);
	}
	
	private String getWorkCenterNameDesc() {
		return ResManager.loadKDString("工作中心", "CalendarSetValidatorPlugin_03", APPPARAM);
	}
}

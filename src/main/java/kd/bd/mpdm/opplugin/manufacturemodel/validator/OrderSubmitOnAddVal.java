/*
 * Runs the submit-time checks for manufacturing orders and records an error message against each
 * order rather than throwing. validate makes two passes over the batch. The first pass gathers ids
 * of BOMs, process routes, material masters and material production info from every tree entry,
 * caching each order's transaction type as it goes. One batch query per kind then loads those ids
 * into maps. The second pass runs each row check against those maps and a BOM version cache shared
 * by the whole batch. Messages give rows as 1-based entry positions, except the material, unit and
 * route-unit messages, which use the entry's seq field.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Errors are recorded through addErrorMessage on each ExtendedDataEntity, so one order's failures
 * do not stop the checks on other orders in dataEntities.
 */
public class OrderSubmitOnAddVal extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(OrderSubmitOnAddVal.class);
	/**
	 * Resource project key passed to every ResManager.loadKDString call in this validator.
	 */
	private static final String KEY_BD_MPDM_OPPLUGIN = "bd-mpdm-opplugin";

	@Override
	public void validate() {

		// These lists are allocated once and cleared at the start of each order in the second
		// pass, so they only hold the current order's row numbers.
		List<Integer> missingBomRows = new ArrayList<>();
		List<Integer> invalidBomTimeRows = new ArrayList<>();
		List<Integer> listroute = new ArrayList<>();

		// The sets remove duplicate ids across the whole batch, so each batch query asks for a
		// record once however many orders reference it.
		Set<Object> bomIds = new HashSet<>(16);
		Set<Object> processRouteIds = new HashSet<>(16);
		Set<Object> materielMasterIds = new HashSet<>(16);
		Set<Object> orgIds = new HashSet<>(16);
		Set<Object> materielMftIds = new HashSet<>(16);

		// Filled in the first pass. checkRouteMustInput and validateMUConv only read this map and
		// never query, so the two passes must keep this order.
		Map<Object, DynamicObject> transactionTypeMap = new HashMap<>(16);

		// First pass: collect ids only; no per-row errors except the empty-entries one are raised
		// here.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject order = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
			// The empty-entries error is recorded but the order is not skipped.
			if (dynamicObjectCollection == null || dynamicObjectCollection.size() < 1) {
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("分录不能为空。",
						"OrderSubmitOnAddVal_1", KEY_BD_MPDM_OPPLUGIN));
			}
			String name = order.getDataEntityType().getName();
			// An order of this entity type ends all of validate at once: no queries run and no
			// order reaches the second pass, though errors already added for earlier orders
			// remain.
			if ("pom_mroorder".equals(name)) {
				return;
			}
			if (order.getDynamicObject("org") != null) {
				orgIds.add(order.getDynamicObject("org").getPkValue());
			}
			DynamicObject transactionType = null;
			if (order.getDynamicObject("transactiontype") != null) {
				Object transactionTypeID = order.getDynamicObject("transactiontype").getPkValue();
				// Routing through getTransactionType fills transactionTypeMap, which the second
				// pass reads without querying.
				transactionType = this.getTransactionType(transactionTypeMap, transactionTypeID,
						order.getDynamicObject("transactiontype"));
			}
			// A missing transaction type gives false here, so no route ids are collected for this
			// order.
			boolean isprocedure = this.isProcedure(transactionType);
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (dynamicObject.getDynamicObject("bomid") != null) {
					bomIds.add(dynamicObject.getDynamicObject("bomid").getPkValue());
				}
				String producttype = dynamicObject.getString("producttype");
				// Routes are gathered only for product type C rows and only when isprocedure is
				// true. These are the same conditions under which validateMUConv looks routes up,
				// so the routes it needs were part of the query.
				if (StringUtils.equals("C", producttype)) {
					if (isprocedure) {
						if (dynamicObject.getDynamicObject("processroute") != null) {
							processRouteIds.add(dynamicObject.getDynamicObject("processroute").getPkValue());
						}
					}
					// The entry's own materielmasterid is preferred; otherwise the master
					// referenced by the material field is used.
					if (dynamicObject.getDynamicObject("materielmasterid") != null) {
						materielMasterIds.add(dynamicObject.getDynamicObject("materielmasterid").getPkValue());
					} else {
						DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");
						if (mftmaterial != null && mftmaterial.get("masterid") != null) {
							DynamicObject masterid = (DynamicObject) mftmaterial.get("masterid");
							materielMasterIds.add(masterid.getPkValue());
						}
					}
				}
				// Production-info ids are collected for every row regardless of product type,
				// because validateMaterialMftInfo checks every row.
				if (dynamicObject.getDynamicObject("material") != null) {
					materielMftIds.add(dynamicObject.getDynamicObject("material").getPkValue());
				}
			}
		}

		// Each helper is called once for the batch with only the listed fields. A check that later
		// reads another field from these records needs it added to the matching list, e.g.
		// validateMUConv reads id, baseunit and number from masters.
		String bomSelectPropertirs = "id,type,material";
		Map<Object, DynamicObject> bomMap = MsBomQueryHelper.getBomDataBySelectPropertirs(bomIds, bomSelectPropertirs);
		Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);

		String materialSelectProperties = "id,baseunit,number";
		Map<Object, DynamicObject> materielMasterMap = MaterialQueryHelper.getDataBySelectProperties(materielMasterIds,
				materialSelectProperties);
		String materialmftSelectProperties = "id,enable,status";
		Map<Object, DynamicObject> materielMftMap = MaterialMftQueryHelper.getDataBySelectProperties(materielMftIds,
				materialmftSelectProperties);
		// BOM version cache shared by all orders in the batch. It is filled in bulk by
		// setBomVersionLst and one id at a time by getBomVersion.
		Map<Object, DynamicObject> bomVersionMap = new HashMap<>(16);

		// Second pass: each order is checked against the maps built above, and its messages are
		// added in the order of the calls below.
		for (int i = 0; i < this.dataEntities.length; i++) {

			DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");

			missingBomRows.clear();
			invalidBomTimeRows.clear();
			listroute.clear();
			DynamicObject transactiontype = (DynamicObject) manufactureBill.get("transactiontype");
			// With no transaction type this stays empty. "A".equals is then false, so the
			// missing-BOM-version check in checkEntryBoms does not fire.
			String stockmaterials = "";
			// stockmaterials comes from the order's own transaction type object, not from the
			// cached copy the route checks use.
			if (transactiontype != null) {
				stockmaterials = transactiontype.getString("stockmaterials");
			} else {
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("生产事务类型不能为空。",
						"OrderSubmitOnAddVal_0", KEY_BD_MPDM_OPPLUGIN));
			}
			String name = manufactureBill.getDataEntityType().getName();
			if ("pom_mroorder".equals(name)) {
				return;
			}

			this.validateBOMType(this.dataEntities[i], bomMap);

			List<String> materialName = new ArrayList<>(16);
			// Collects the 1-based positions of main-product rows that lack a route when the
			// type's isproceduremust flag is set.
			this.checkRouteMustInput(manufactureBill, listroute, transactionTypeMap, materialName);

			// Rows 2 and 5 without a route give the text 2、5 in the %1$s placeholder, all in one
			// message.
			if (!listroute.isEmpty()) {
				StringJoiner stringJoiner = new StringJoiner("、");
				listroute.forEach(t -> stringJoiner.add(String.valueOf(t)));
				this.addErrorMessage(this.dataEntities[i], String.format(
						ResManager.loadKDString("第%1$s行分录工艺路线必录。", "OrderSubmitOnAddVal_29", KEY_BD_MPDM_OPPLUGIN),
						stringJoiner));
			}

			// Fills both row lists for this order and loads its BOM versions into the shared cache
			// first.
			this.checkEntryBoms(dyCol, stockmaterials, missingBomRows, invalidBomTimeRows, bomVersionMap);

			if (!invalidBomTimeRows.isEmpty()) {
				StringJoiner stringJoiner = new StringJoiner("、");
				invalidBomTimeRows.stream().forEach(t -> stringJoiner.add(t.toString()));
				this.addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行分录的展BOM时间不在有效期内。", "OrderSubmitOnAddVal_22",
										KEY_BD_MPDM_OPPLUGIN),
								stringJoiner.toString()));
			}

			if (!missingBomRows.isEmpty()) {
				StringJoiner stringJoiner = new StringJoiner("、");
				missingBomRows.stream().forEach(t -> stringJoiner.add(t.toString()));
				this.addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("第%s行分录BOM版本不能为空。",
								"OrderSubmitOnAddVal_23", KEY_BD_MPDM_OPPLUGIN), stringJoiner.toString()));
			}
			// 校验物料基本单位与工艺路线表头单位的换算关系
			this.validateMUConv(this.dataEntities[i], processRouteMap, materielMasterMap, transactionTypeMap);

			// 校验可用的物料生产信息
			this.validateMaterialMftInfo(this.dataEntities[i], materielMftMap);

		}
	}

	/**
	 * Flags every row whose material has no loaded production-info record, or whose record is
	 * disabled or has a status other than C (case ignored). Rows with no material are skipped.
	 */
	private void validateMaterialMftInfo(ExtendedDataEntity extendedDataEntity,
			Map<Object, DynamicObject> materielMftMap) {
		DynamicObject manubill = extendedDataEntity.getDataEntity();
		List<Integer> entryrows = new ArrayList<>();
		DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
		for (int j = 0; j < dyCol.size(); j++) {
			DynamicObject entry = dyCol.get(j);
			DynamicObject mftInfo = (DynamicObject) entry.get("material");
			if (mftInfo == null) {
				continue;
			}
			// The entry's material object is swapped for the batch-loaded record, because only
			// that record carries enable and status.
			mftInfo = materielMftMap.get(mftInfo.getPkValue());
			if (mftInfo == null || !mftInfo.getBoolean("enable")
					|| !"C".equalsIgnoreCase(mftInfo.getString("status"))) {
				// 未找到可用物料的生产信息
				entryrows.add(j + 1);
			}
		}

		// The list is formatted with List.toString, so rows 1 and 3 appear as [1, 3], not with the
		// 、 separator used elsewhere.
		if (!entryrows.isEmpty()) {
			this.addErrorMessage(extendedDataEntity, String.format(
					ResManager.loadKDString("第%s行分录未找到已审核可用的物料生产信息",
							"OrderSubmitOnAddVal_28", KEY_BD_MPDM_OPPLUGIN),
					entryrows.toString()));
		}
	}

	/**
	 * 校验工艺路线上是否存在单位间的转换
	 * 
	 * @param extendedDataEntity
	 *            单据数据
	 * @param processRouteMap
	 *            工艺路线数据包
	 * @param materielMasterMap
	 *            物料数据包
	 * @param transactionTypeMap
	 *            事务类型数据包
	 */
	private void validateMUConv(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> processRouteMap,
			Map<Object, DynamicObject> materielMasterMap, Map<Object, DynamicObject> transactionTypeMap) {

		// Reads isprocedure from the cached map, the type the routes were collected with, not from
		// the order's own transaction type object.
		DynamicObject manubill = extendedDataEntity.getDataEntity();
		// The order's transaction type is swapped for the cached copy, the same object the first
		// pass used when collecting route ids.
		DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
		if (transactiontype != null) {
			transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
		}
		if (this.isProcedure(transactiontype)) {
			DynamicObjectCollection manuBillEntrys = manubill.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject manuBillEntry : manuBillEntrys) {
				String producttype = manuBillEntry.getString("producttype");
				// Only product type C rows with a material are checked; a row without a material
				// raises nothing here.
				if (StringUtils.equals("C", producttype)) {
					DynamicObject material = manuBillEntry.getDynamicObject("material");
					if (null != material) {
						// The material is replaced by its master record from materielMasterMap. A
						// master that is missing on the row or absent from the map gives the
						// fill-in-material error.
						material = material.getDynamicObject("masterid");
						if (null != material) {
							material = materielMasterMap.get(material.getPkValue());
						}
						if (null == material) {
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager.loadKDString("请填写第%s行分录“物料”。",
											"OrderSubmitOnAddVal_25", KEY_BD_MPDM_OPPLUGIN),
											manuBillEntry.getInt("seq")));
						} else {
							DynamicObject materialBaseunit = material.getDynamicObject("baseunit");
							if (null == materialBaseunit) {
								this.addErrorMessage(extendedDataEntity, String
										.format(ResManager.loadKDString("请填写第%s行分录的“物料基本单位”。",
												"OrderSubmitOnAddVal_26", KEY_BD_MPDM_OPPLUGIN),
												manuBillEntry.getInt("seq")));
							} else {
								// A row without a route passes; a route absent from
								// processRouteMap skips the rest of this row.
								DynamicObject pdmRoute = manuBillEntry.getDynamicObject("processroute");
								if (null != pdmRoute) {
									pdmRoute = processRouteMap.get(pdmRoute.getPkValue());
									if (pdmRoute == null) {
										continue;
									}
									DynamicObjectCollection pdmRouteProcessentrys = pdmRoute
											.getDynamicObjectCollection("processentry");
									// Every process entry of the route is checked separately, so
									// one row can raise one message per process entry lacking a
									// head unit or conversion.
									for (DynamicObject pdmRouteProcessEntry : pdmRouteProcessentrys) {
										DynamicObject headunit = pdmRouteProcessEntry.getDynamicObject("headunit");
										if (null == headunit) {
											this.addErrorMessage(extendedDataEntity,
													String.format(
															ResManager.loadKDString(
																	"第%1$s行分录工艺路线分录第%2$s行表头单位为空，保存失败。",
																	"OrderSubmitOnAddVal_7",
																	KEY_BD_MPDM_OPPLUGIN),
															manuBillEntry.getInt("seq"),
															pdmRouteProcessEntry.getInt("seq")));
										} else {
											DynamicObject muConv = null;
											try {
												// Looks up the conversion from the material base
												// unit to the process entry's head unit using the
												// master's id.
												muConv = BaseDataServiceHelper.getMUConv(material.getLong("id"),
														materialBaseunit.getLong("id"),
														headunit.getLong("id"));
												// A zero denominator is treated the same as no
												// conversion at all.
												if (muConv == null || muConv.getInt("denominator") == 0) {
													this.addErrorMessage(extendedDataEntity,
															String.format(ResManager.loadKDString(
																	"第【%1$s】行分录工艺路线【%2$s】表头单位和物料【%3$s】基本单位不存在单位换算关系，保存失败。",
																	"OrderSubmitOnAddVal_27", KEY_BD_MPDM_OPPLUGIN),
																	manuBillEntry.getInt("seq"),
																	pdmRoute.getString("number"), material.getString("number")));
												}
											} catch (Exception e) {
												// A lookup failure is logged at info level and
												// reported with the same no-conversion message, so
												// submission fails rather than passing unchecked.
												logger.info("调用物料基本单位与工艺路线表头单位换算关系异常：" + e);
												this.addErrorMessage(extendedDataEntity,
														String.format(ResManager.loadKDString(
																"第【%1$s】行分录工艺路线【%2$s】表头单位和物料【%3$s】基本单位不存在单位换算关系，保存失败。",
																"OrderSubmitOnAddVal_27", KEY_BD_MPDM_OPPLUGIN),
																manuBillEntry.getInt("seq"),
																pdmRoute.getString("number"), material.getString("number")));
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Row numbers are 1-based positions j + 1 in the entry collection.
	 */
	private void checkEntryBoms(DynamicObjectCollection dyCol, String stockmaterials, List<Integer> missingBomRows, List<Integer> invalidBomTimeRows,
			Map<Object, DynamicObject> bomVersionMap) {
		// Bulk-loads this order's BOM versions before the loop, so getBomVersion below normally
		// finds them in the cache.
		this.setBomVersionLst(dyCol, bomVersionMap);
		for (int j = 0; j < dyCol.size(); j++) {
			DynamicObject entry = dyCol.get(j);
			DynamicObject bom = (DynamicObject) entry.get("bomid");
			// A missing BOM counts only when the transaction type's stockmaterials is A, the row
			// does not opt out through noextendbom, and the product type is C. Any other row
			// without a BOM is not checked.
			if (bom == null && "A".equals(stockmaterials) && !entry.getBoolean("noextendbom")
					&& "C".equals(entry.get("producttype"))) {
				missingBomRows.add(j + 1);
			} else if (bom != null) {
				this.checkBomVersionDate(bom, entry, invalidBomTimeRows, j, bomVersionMap);
			}
		}
	}

	/**
	 * The BOM object on the row supplies only the version id; the dates come from the cached
	 * version record.
	 */
	private void checkBomVersionDate(DynamicObject bom, DynamicObject entry, List<Integer> invalidBomTimeRows, int j,
			Map<Object, DynamicObject> bomVersionMap) {
		DynamicObject bomversion = (DynamicObject) bom.get("version");
		if (bomversion != null) {

			bomversion = this.getBomVersion(bomVersionMap, bomversion.getPkValue());
			Date effectdate = bomversion.getDate("effectdate");
			Date invaliddate = bomversion.getDate("invaliddate");
			Date expendbomtime = (Date) entry.get("expendbomtime");
			// The valid window includes the effect date and excludes the invalid date. With
			// effectdate at 100 and invaliddate at 200, a time of 100 passes and a time of 200 is
			// flagged. A row with no expendbomtime is never flagged.
			if (expendbomtime != null
					&& (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0)) {
				invalidBomTimeRows.add(j + 1);
			}
		}
	}

	/**
	 * Uses isproceduremust, not the isprocedure flag that drives route collection and the unit
	 * checks.
	 */
	private void checkRouteMustInput(DynamicObject manubill, List<Integer> listroute,
			Map<Object, DynamicObject> transactionTypeMap, List<String> materialName) {
		DynamicObject transtype = manubill.getDynamicObject("transactiontype");
		if (transtype != null) {

			DynamicObject transactionType = transactionTypeMap.get(transtype.getPkValue());
			boolean isprocedure = this.isProceduremust(transactionType);
			// 分录工艺路线必录检查
			DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
			for (int j = 0; j < dyCol.size(); j++) {
				DynamicObject entry = dyCol.get(j);
				String producttype = entry.getString("producttype");
				DynamicObject processroute = (DynamicObject) entry.get("processroute");
				// Only rows whose product type equals the MAIN value are required to have a route;
				// their master number, if any, is added to materialName.
				if (isprocedure && processroute == null
						&& ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
					listroute.add(j + 1);
					if (entry.getDynamicObject("materielmasterid") != null) {
						materialName.add(entry.getDynamicObject("materielmasterid").getString("number"));
					}
				}
			}
		}
	}

	/**
	 * Delegates to OrderOpUtils.validateBOMType with the batch-loaded BOM map and records its
	 * message only when it is non-empty.
	 */
	private void validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap) {
		String errorMsg = OrderOpUtils.validateBOMType(extendedDataEntity, bomMap);
		if (StringUtils.isNotEmpty(errorMsg)) {
			this.addErrorMessage(extendedDataEntity, errorMsg);
		}
	}

	/**
	 * Returns the cached transaction type, or resolves it once and caches it under the id.
	 */
	private DynamicObject getTransactionType(Map<Object, DynamicObject> transactionTypeMap, Object transactionTypeID,
			DynamicObject oldTransactionType) {
		DynamicObject transactionType = transactionTypeMap.get(transactionTypeID);
		if (transactionType == null) {
			// The order's own object is reused only when it already carries all three flags the
			// checks read, which saves a query. Otherwise the record is loaded through
			// TransactionTypeQueryHelper.
			if (oldTransactionType != null && oldTransactionType.containsProperty("isproceduremust")
					&& oldTransactionType.containsProperty("stockmaterials")
					&& oldTransactionType.containsProperty("isprocedure")) {
				transactionType = oldTransactionType;
			} else {
				transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeID);
			}
			transactionTypeMap.put(transactionTypeID, transactionType);
		}
		return transactionType;
	}

	/**
	 * A missing transaction type counts as not requiring a route.
	 */
	private boolean isProceduremust(DynamicObject transactionType) {
		if (transactionType == null) {
			return false;
		}
		return transactionType.getBoolean("isproceduremust");
	}

	/**
	 * A missing transaction type counts as not process-based, which turns off route collection and
	 * the unit-conversion check.
	 */
	private boolean isProcedure(DynamicObject transactionType) {
		if (transactionType == null) {
			return false;
		}
		return transactionType.getBoolean("isprocedure");
	}

	/**
	 * Cache miss fallback: loads just effectdate and invaliddate for one version from
	 * bd_bomversion and stores the result for later rows and orders.
	 */
	private DynamicObject getBomVersion(Map<Object, DynamicObject> bomVersionMap, Object bomversionID) {
		DynamicObject bomVersion = bomVersionMap.get(bomversionID);
		if (bomVersion == null) {
			String selectFields = "effectdate,invaliddate";
			bomVersion = BusinessDataServiceHelper.loadSingleFromCache(bomversionID, "bd_bomversion", selectFields);
			bomVersionMap.put(bomversionID, bomVersion);
		}
		return bomVersion;
	}

	private boolean valideUnit(DynamicObject materialMft, DynamicObject unit,
			Map<Object, DynamicObject> materielMasterMap) {
		if (materialMft == null || unit == null) {
			return true;
		}
		DynamicObject material = materialMft.getDynamicObject("masterid");
		if (material == null) {
			return true;
		}
		material = materielMasterMap.get(material.getPkValue());
		if (material == null) {
			return true;
		}
		DynamicObject materialBaseunit = material.getDynamicObject("baseunit");
		if (materialBaseunit == null) {
			return true;
		}
		if (materialBaseunit.getPkValue().equals(unit.getPkValue())) {
			return true;
		}
		List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(material.getLong("id"),
				materialBaseunit.getLong("id"), "1", Boolean.FALSE);
		return fixconunitlist.contains(unit.getLong("id"));
	}

	/**
	 * 设置BOM版本有效期缓存集合
	 * 
	 * @param orderRows
	 *            生产订单单据体数据包
	 * @param bomVersionMap
	 *            BOM版本数据包集合
	 */
	private void setBomVersionLst(DynamicObjectCollection orderRows, Map<Object, DynamicObject> bomVersionMap) {
		Map<Object, DynamicObject> curBomVerMap = this.getBomVersionLst(orderRows);
		// Merged versions overwrite any cached entry with the same key.
		if (curBomVerMap.size() > 0) {
			bomVersionMap.putAll(curBomVerMap);
		}
	}

	/**
	 * 构建 BOM版本数据包集合
	 * 
	 * @param orderRows
	 *            生产订单单据体数据包
	 * @return BOM版本数据包集合
	 */
	private Map<Object, DynamicObject> getBomVersionLst(DynamicObjectCollection orderRows) {
		Set<Long> bomVerIDs = new HashSet<>(16);
		for (DynamicObject orderRow : orderRows) {
			DynamicObject bom = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orderRow, "bomid");
			if (bom == null) {
				continue;
			}
			DynamicObject bomversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
			if (bomversion != null) {
				// Version ids are collected as Long, so duplicate rows share one id in the query.
				bomVerIDs.add((Long) bomversion.getPkValue());
			}
		}
		Map<Object, DynamicObject> bomVerMap = null;
		// No query runs when the order has no BOM versions.
		if (bomVerIDs.size() > 0) {
			QFilter qf = new QFilter("id", "in", bomVerIDs);
			String selectFields = "effectdate,invaliddate";
			bomVerMap = BusinessDataServiceHelper.loadFromCache("bd_bomversion", selectFields, qf.toArray());
		}
		// An empty map replaces null so setBomVersionLst can call size without a null check.
		if (bomVerMap == null) {
			bomVerMap = new HashMap<>(16);
		}
		return bomVerMap;
	}

}

/*
 * Requires bills whose transaction type has producttype "D" to keep at least one component row
 * with rework set. On submit of an entity in mftstock it counts reworked rows in the bill's own
 * stockentry. On audit of an entity in xmftstock it reads the rework flags of the source bills
 * named by each row's stockno, lays the bill's own rows over them, and requires every referenced
 * bill number to keep one reworked row. preparePropertys asks for transactiontypeid and stockentry
 * to be loaded so validate can read them.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.google.common.collect.Sets;

import java.util.HashMap;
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

/**
 * 生产类型为“库存改制”时，需满足至少一行组件的“返工”标识为“是”。
 *
 */
public class StockReformVal extends AbstractValidator {
    /**
     * Entity keys checked on submit.
     */
    private static final Set<String> mftstock = Sets.newHashSet("pom_mftstock", "om_mftstock");
    /**
     * Entity keys checked on audit; any other operation and entity pairing skips validation
     * entirely.
     */
    private static final Set<String> xmftstock = Sets.newHashSet("pom_xmftstock", "om_xmftstock");

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        String entityKey = getEntityKey();
        if ("submit".equals(operateKey) && mftstock.contains(entityKey)) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 提交时，生产类型为库存改制且分录中没有返工标识为“是”的行时，提示错误
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObject transactionType = entity.getDynamicObject("transactiontypeid");
                // 事务类型没有生产类型属性时不校验
                if (!transactionType.containsProperty("producttype")) {
                    return;
                }
                String producttype = transactionType.getString("producttype");
                if ("D".equals(producttype)) {
                    DynamicObjectCollection stockEntryColl = entity.getDynamicObjectCollection("stockentry");
                    // Only whether the count stays zero matters; one reworked row is enough.
                    int reworkSize = 0;
                    for (DynamicObject entry : stockEntryColl) {
                        boolean isRework = entry.getBoolean("rework");
                        if (isRework) {
                            reworkSize++;
                        }
                    }
                    // At most one error per bill, whatever the number of rows.
                    if (reworkSize == 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "生产类型为“库存改制”时，需满足至少一行组件的“返工”标识为“是”。", "StockSubmitVal_1", "bd-mpdm-opplugin")));
                    }
                }
            }
        } else if ("audit".equals(operateKey) && xmftstock.contains(entityKey)) {
            // 审核时，生产类型为库存改制，合并源单与本单分录后，某个单号下没有返工标识为“是”的行时，提示错误
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObject transactionType = entity.getDynamicObject("transactiontypeid");
                // 事务类型没有生产类型属性时不校验
                if (!transactionType.containsProperty("producttype")) {
                    return;
                }
                String producttype = transactionType.getString("producttype");
                if ("D".equals(producttype)) {
                    // 先获取分录值，得到组件分录id，分录单号，对应返工标识；
                    // 根据源单据查询到对应的生产订单，在根据分录id比对，看返工标识是否发生变化，
                    // 找到最终确定的返工标识，如果分录全都没有找到返工标识是是的返回提示：生产类型为“库存改制”时，需满足至少一行组件的“返工”标识为“是”。
                    DynamicObjectCollection stockEntryColl = entity.getDynamicObjectCollection("stockentry");
                    // Bill rows keyed "stockno@@stockentryid" for change type B and "stockno@@new"
                    // plus the row key otherwise; values are rework flags.
                    Map<String, Boolean> xstockSourceMap = new HashMap<>(16);
                    // Source rows keyed "billno@@entryid", the same form used for type B rows, so
                    // the two can overwrite each other.
                    Map<String, Boolean> stockSourceMap = new HashMap<>(16);
                    // Reworked-row count per source bill number; seeding 0 for every stockno makes
                    // a number with no reworked row show up later.
                    Map<String, Integer> stockNoMap = new HashMap<>(16);
                    for (DynamicObject entry : stockEntryColl) {
                        // 初始化每个单号的返工行计数
                        stockNoMap.put(entry.getString("stockno"), 0);

                        // 变更类型为B时以源单分录id为键，否则按新分录记录
                        if ("B".equals(entry.getString("entrychangetype"))) {
                            // Using the source entry id makes this row's flag replace the database
                            // flag for that same source entry after merging.
                            xstockSourceMap.put(entry.getString("stockno") + "@@" + entry.getString("stockentryid"),
                                    entry.getBoolean("rework"));
                        } else {
                            // The "new" text after "@@" keeps these keys apart from database entry
                            // ids, so such rows add to a bill's count instead of replacing a
                            // source row.
                            xstockSourceMap.put(entry.getString("stockno") + "@@new" + entry.getPkValue(),
                                    entry.getBoolean("rework"));
                        }
                    }
                    // 原单据号，源单据最新分录的返工标识
                    QFilter filter = new QFilter("billno", "in", stockNoMap.keySet());
                    // The entry fields are aliased so the row keys match the bill row keys built
                    // above.
                    String selectFields = "billno, stockentry.rework AS rework, stockentry.id AS entryid";
                    // "om_xmftstock"取“om_mftstock”，否则取“pom_mftstock”
                    String mftName = "om_xmftstock".equals(entityKey) ? "om_mftstock" : "pom_mftstock";
                    // try-with-resources closes the DataSet once every row has been read.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReworkFromStock", mftName, selectFields,
                            new QFilter[] {filter}, null)) {
                        for (Row row : dataSet) {
                            // 返工标识
                            stockSourceMap.put(row.getString("billno") + "@@" + row.getString("entryid"),
                                    row.getBoolean("rework"));
                        }
                    }
                    // Merging after the query lets bill values win on equal keys: "MO1@@100" true
                    // in the database but false on a type B row becomes false, and if MO1 has no
                    // other true row its count stays 0.
                    stockSourceMap.putAll(xstockSourceMap);
                    // 统计每个单号下返工标识为“是”的分录数
                    for (Map.Entry<String, Boolean> entry : stockSourceMap.entrySet()) {
                        if (entry.getValue()) {
                            // The first piece is the bill number, which holds for both key forms.
                            String[] split = entry.getKey().split("@@");
                            // get cannot miss here: database rows were filtered by these bill
                            // numbers and bill rows seeded them.
                            stockNoMap.put(split[0], stockNoMap.get(split[0]) + 1);
                        }
                    }
                    // 如果存在0值，说明返工没有达到
                    if (stockNoMap.containsValue(0)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "生产类型为“库存改制”时，需满足至少一行组件的“返工”标识为“是”。", "StockSubmitVal_1", "bd-mpdm-opplugin")));
                    }
                }
            }
        }

    }

    /**
     * Adds the head field and entry collection read by validate to the properties loaded for
     * validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> prepares = super.preparePropertys();
        prepares.add("transactiontypeid");
        prepares.add("stockentry");
        return prepares;
    }
}

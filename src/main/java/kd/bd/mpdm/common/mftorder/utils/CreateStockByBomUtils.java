/*
 * Expands component lists one BOM level deep. Each list's order entry is resolved through the
 * OrderBaseData cache, with the list's own reference as fallback, and so is its BOM. Every BOM
 * entry valid at the expansion time becomes a new stockentry row with copied fields and computed
 * quantities. Lists whose entry has no BOM, or whose BOM cannot be found, are left untouched.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils.qty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 组件清单按 BOM 展开（一层）
 */
public class CreateStockByBomUtils {

    /**
     * 组件清单分录字段及其取值的 BOM 组件分录（entry）字段
     */
    private static final String[][] FIELDS = {{"materialid", "entrymaterial"}, {"materialunitid", "entryunit"},
            {"qtytype", "entryqtytype"}, {"qtynumerator", "entryqtynumerator"}, {"qtydenominator", "entryqtydenominator"},
            {"scraprate", "entryscraprate"}, {"fixscrap", "entryfixscrap"}, {"childbomversion", "entryversion"},
            {"childauxpropertyid", "entryauxproperty"}, {"issuemode", "entryissuemode"}, {"isbackflush", "entryisbackflush"},
            {"supplymode", "entrysupplymode"}, {"oprno", "entryoprno"}, {"processseq", "entryprocessseq"}};

    /**
     * 为每张组件清单（orderentryid 为其工单分录）按分录的 BOM 增加组件分录（isbomextend）：取在展开时间有效的
     * BOM 组件（entryvaliddate <= 时间 < entryinvaliddate），展开时间取上下文指定的、分录的 expendbomtime，
     * 都没有时取当前时间。变动用量：标准用量 = 分子 / 分母 × 分录基本数量；固定用量（B）：分子 / 分母。
     * 需求数量 = 标准用量 × (1 + 损耗率 / 100) + 固定损耗。
     */
    public static void expandBomStocks(List<DynamicObject> stocks, OrderBaseData base) {
        for (DynamicObject stock : stocks) {
            DynamicObject ref = stock.getDynamicObject("orderentryid");
            // Prefers the cached full order entry over the reference stored on the list, so fields
            // such as baseqty and planbegintime come from the entry being saved.
            DynamicObject entry = ref == null ? null : base.getOrderEntry(ref.getPkValue());
            entry = entry == null ? ref : entry;
            DynamicObject bom = entry == null || entry.getDynamicObject("bomid") == null ? null
                    : base.getBom(entry.getDynamicObject("bomid").getPkValue());
            // No BOM means nothing to expand; the list keeps only its existing rows.
            if (bom == null) {
                continue;
            }
            // Precedence is context time, then the entry's expendbomtime, then now, so a context
            // time overrides every entry's own time.
            Date time = base.getExpendBomTime() != null ? base.getExpendBomTime()
                    : entry.getDate("expendbomtime") != null ? entry.getDate("expendbomtime") : new Date();
            DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                Date valid = bomEntry.getDate("entryvaliddate");
                Date invalid = bomEntry.getDate("entryinvaliddate");
                // The window is half-open: with valid 1 March and invalid 1 April, 1 March is
                // taken and 1 April is skipped; a missing bound is open.
                if (valid != null && time.before(valid) || invalid != null && !time.before(invalid)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String[] field : FIELDS) {
                    // Null BOM values are not copied, so the new row keeps its type defaults for
                    // those fields.
                    if (bomEntry.get(field[1]) != null) {
                        row.set(field[0], bomEntry.get(field[1]));
                    }
                }
                DynamicObject material = bomEntry.getDynamicObject("entrymaterial");
                // The material master is taken from the BOM material; a BOM entry without material
                // leaves it null.
                row.set("materielmasterid", material == null ? null : material.getDynamicObject("masterid"));
                row.set("isbomextend", true);
                // Example: baseqty 10, numerator 2, denominator 1 gives standqty 20; scrap rate 5
                // gives 20 × 1.05 = 21; fixed scrap 1 gives demandqty 22.
                BigDecimal standQty = standQty(bomEntry, qty(entry, "baseqty"));
                // Dividing by 100 always terminates, so the unscaled divide cannot throw here.
                BigDecimal demandQty = standQty.multiply(BigDecimal.ONE.add(qty(bomEntry, "entryscraprate")
                        .divide(BigDecimal.valueOf(100)))).add(qty(bomEntry, "entryfixscrap")).stripTrailingZeros();
                row.set("standqty", standQty);
                row.set("demandqty", demandQty);
                // Extra-ratio, unissued and sendable quantities all start equal to the demand
                // quantity, since nothing has been issued yet.
                row.set("extraratioqty", demandQty);
                row.set("unissueqty", demandQty);
                row.set("cansendqty", demandQty);
                row.set("demanddate", entry.getDate("planbegintime"));
                rows.add(row);
            }
        }
    }

    /**
     * Returns zero for a zero denominator instead of dividing, so a malformed BOM entry yields a
     * zero-quantity row rather than an exception.
     */
    private static BigDecimal standQty(DynamicObject bomEntry, BigDecimal baseQty) {
        BigDecimal numerator = qty(bomEntry, "entryqtynumerator");
        BigDecimal denominator = qty(bomEntry, "entryqtydenominator");
        if (denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Fixed quantity ("B") ignores the order quantity: numerator 3, denominator 2 gives 1.5
        // whatever baseqty is.
        if (!"B".equals(bomEntry.getString("entryqtytype"))) {
            numerator = numerator.multiply(baseQty);
        }
        // Scale 10 with HALF_UP, trailing zeros stripped: 1 / 3 becomes 0.3333333333.
        return numerator.divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}

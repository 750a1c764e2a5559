package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's base-data services. Unit conversions are "bd_measureunitconv"
 * records: material (none = any material), srcunit, desunit, numerator, denominator and
 * converttype. Base data an organization may use is the data it created (createorg). A company's
 * base currency is the "basecurrency" of its "bos_org" record.
 */
public class BaseDataServiceHelper {

    /**
     * The conversion from one unit to another for the material, the material's own before a
     * general one; null when there is none.
     */
    public static DynamicObject getMUConv(Long materialId, Long fromUnitId, Long toUnitId) {
        DynamicObject general = null;
        for (DynamicObject conv : Store.load("bd_measureunitconv", new QFilter[]{
                new QFilter("srcunit", "=", fromUnitId).and("desunit", "=", toUnitId)})) {
            long material = conv.getLong("material");
            if (material == Store.toLong(materialId)) {
                return conv;
            }
            if (material == 0L && general == null) {
                general = conv;
            }
        }
        return general;
    }

    /**
     * The units the material's base unit converts to with conversions of the given type.
     */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convertType, Boolean all) {
        List<Long> units = new ArrayList<>();
        for (DynamicObject conv : Store.load("bd_measureunitconv", new QFilter[]{new QFilter("material", "=", materialId)
                .and("srcunit", "=", baseUnitId).and("converttype", "=", convertType)})) {
            units.add(conv.getLong("desunit"));
        }
        return units;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The company's accounting info: "baseCurrencyID", its base currency; empty when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        DynamicObject company = Store.load("bos_org", companyId);
        return company == null || company.getLong("basecurrency") == 0L ? Map.of()
                : Map.of("baseCurrencyID", company.getLong("basecurrency"));
    }
}

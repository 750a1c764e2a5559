/*
 * Checks work center bills and reports each problem as a separate error on its own bill instead of
 * stopping at the first. One save can therefore show a capacity message for every bad production
 * row plus one warehouse message.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description: 工作中心基础数据-校验
 *
 * Added by WorkcentreOp, which loads the fields read here. Save and submit check each production
 * attribute row's capacity group count and the warehouse and location pair; other operation keys
 * are not validated here.
 */
public class WorkcentreValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any key other than save or submit falls to default and adds no errors.
        String operate = getOperateKey();
        switch (operate) {
            case "save":
            case "submit":
                checkData();
                break;
            default:
                break;
        }
    }

    private void checkData() {
        // Each bill is checked on its own, and errors attach to that bill's entity.
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject obj = entity.getDataEntity();
            checkProductEntry(entity, obj.getDynamicObjectCollection("entryproduct"));
            checkWarehouse(entity, obj.getDynamicObject("warehouse"), obj.getDynamicObject("location"));
        }
    }

    /**
     * 生产属性：每行的产能组数必须大于0
     */
    private void checkProductEntry(ExtendedDataEntity entity, DynamicObjectCollection productEntry) {
        // Rows are reported by one-based position, so the third row appears as row 3 in the
        // message.
        for (int i = 0; i < productEntry.size(); i++) {
            BigDecimal capaGroupNum = productEntry.get(i).getBigDecimal("capagroupnum");
            // Null, zero and negative counts fail; for example 0, -1 and an empty value each add
            // an error, while 0.5 passes.
            if (capaGroupNum == null || capaGroupNum.compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("生产属性第%1$s行“产能组数”必须大于0。",
                        "WorkcentreValidator_0", "bd-mpdm-opplugin", new Object[0]), i + 1));
            }
        }
    }

    /**
     * 库位需先填写仓库；仓库启用了仓位管理时库位必填
     */
    private void checkWarehouse(ExtendedDataEntity entity, DynamicObject warehouse, DynamicObject location) {
        // A location without a warehouse is refused; leaving both empty passes.
        if (warehouse == null) {
            if (location != null) {
                addErrorMessage(entity, ResManager.loadKDString("请先填写“仓库”。",
                        "WorkcentreValidator_1", "bd-mpdm-opplugin", new Object[0]));
            }
        } else if (warehouse.getBoolean("isopenlocation") && location == null) {
            // The location is required only when the warehouse has isopenlocation set; a location
            // on a warehouse without that flag is accepted.
            addErrorMessage(entity, ResManager.loadKDString("仓库启用了仓位管理，“库位”必填。",
                    "WorkcentreValidator_2", "bd-mpdm-opplugin", new Object[0]));
        }
    }
}

/*
 * Validates BOM documents when they are submitted, and adds error messages to each document rather
 * than throwing. validate checks each entity's header in turn (number, product, type, version),
 * then its co-product rows, then passes the document to entryValidate for component rows, which
 * calls bomVerValidate for each row's material and version. A header failure ends that document
 * with one message, while row failures skip only the failing row, so a document can collect
 * several row messages. Besides checking, the code writes values back into rows: a missing
 * co-product unit, a missing quantity numerator or denominator, and the computed component
 * quantity.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Extends the platform's AbstractValidator, which supplies the operation key, the entities to
 * check and addErrorMessage; apart from the constants below, no state is kept between calls.
 */
public class BOMSubmitValidator extends AbstractValidator {
    /**
     * Property keys shared by the header, co-product and component lookups; masterid is read to
     * compare a material with the material that a version belongs to.
     */
    private static final String MATERIAL = "material";
    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * A one with scale 0, used when a quantity ratio part is missing; BigDecimal is immutable, so
     * sharing one instance across rows is harmless.
     */
    private static final BigDecimal BIGDECIMAL_ONE = new BigDecimal("1");

    /**
     * Runs only for the operation key submit, compared ignoring case; any other key, a null array
     * or an empty array adds no errors.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();

        if (objs == null || objs.length <= 0) {
            return;
        }
        // One formatter is created per call and passed to entryValidate, so co-product and
        // component date messages share one pattern; SimpleDateFormat is not thread-safe, and
        // keeping it local means no threads share it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //提交
        if ("submit".equalsIgnoreCase(operate)) {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                // A null entity is skipped without any message.
                if (bom == null) {
                    continue;
                }
                String number = DynamicObjDataUtil.getDynamicObjectStringData(bom, NUMBER);
                if (StringUtils.isBlank(number)) {
                    this.addErrorMessage(obj,
                            ResManager.loadKDString("请填写“BOM编码”。", "BOMSubmitValidator_25", "bd-mpdm-opplugin", new Object[0]));
                    // Each header check ends with continue, so the first header failure is the
                    // document's only header message, and neither co-product nor component rows
                    // are checked.
                    continue;
                }
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, MATERIAL);
                // When the entity type declares a materialid property, that field replaces
                // material as the product even if material was filled; the product chosen here is
                // the one compared with versions and with co-product and component materials.
                if(bom.getDataEntityType().getProperties().containsKey("materialid")){
                    material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                }
                if (material == null) {
                    this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("请填写“产品编码”。", "BOMSubmitValidator_26", "bd-mpdm-opplugin",
                                    new Object[0])
                    ));
                    continue;
                }
                // version is read here but is only required further down, and only under the
                // conditions checked there.
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                if (type == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "BOMSubmitValidator_27", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(material);// 该产品是否启用版本号；
                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                // 产品或BOM类型启用了版本号时，版本号必填。
                if ((isenablematerialversion || isVersion) && version == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "BOMSubmitValidator_28", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                // 版本的产品就是当前BOM上的产品
                DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, "material");
                // 该产品的主档ID
                Object materialMaster = DynamicObjDataUtil.getDynamicObjectData(material, MASTERID);

                // masterid may or may not hold a referenced object; if it does, that object's key
                // is used, otherwise the product's own key is compared. Example: a product with
                // key 100 whose masterid object has key 7 matches only a version whose material
                // key is 7.
                if (materialMaster instanceof DynamicObject) {
                    materialMaster = ((DynamicObject) materialMaster).getPkValue();
                } else {
                    materialMaster = material.getPkValue();
                }
                // When the version carries no material, the product and version are not compared
                // at all.
                if (versionMaterial != null) {
                    if (materialMaster == null || (!materialMaster.equals(versionMaterial.getPkValue()))) {
                        this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("产品编码“%1$s”不存在版本号“%2$s”。", "BOMSubmitValidator_46", "bd-mpdm-opplugin", new Object[0]),
                                DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER),
                                DynamicObjDataUtil.getDynamicObjectStringData(version, NAME)
                        ));
                        continue;
                    }
                }
                // The cast unboxes the helper's result into a primitive flag used by the row loop
                // below.
                boolean iscoproduct = (boolean) DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct");// 是否联副产品。
                // 如果未勾选“联副产品”，则跳过联副产品校验。
                Object copentryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "copentry");
                DynamicObjectCollection copentrys = null;
                // copentry counts only when it really is a collection; any other value is handled
                // as having no rows.
                if (copentryObj instanceof DynamicObjectCollection) {
                    copentrys = (DynamicObjectCollection) copentryObj;
                }
                // With the flag on, an absent or empty co-product collection is a header error and
                // component rows are skipped; with the flag off, having no rows is accepted.
                if ((copentrys == null || copentrys.isEmpty()) && iscoproduct) {
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("已勾选联副产品,联副产品分录不能为空。", "BOMSubmitValidator_30", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                if (copentrys != null) {
                    // Because iscoproduct is part of the loop condition, rows that remain while
                    // the flag is off are not checked. Each continue moves to the next row, so a
                    // row reports only its first failure while later rows are still checked; row
                    // numbers in messages are i + 1, counting from one.
                    for (int i = 0; iscoproduct && i < copentrys.size(); i++) {
                        DynamicObject copentry = copentrys.get(i);
                        // 生效日期
                        Date copentryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryvaliddate");
                        // 失效日期
                        Date copentryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryinvaliddate");
                        // 生效日期应小于等于失效日期
                        if (copentryvaliddate != null && copentryinvaliddate != null && copentryvaliddate.after(copentryinvaliddate)) {
                            // Equal dates pass because only after() fails the row, and a missing
                            // date on either side skips this check.
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("联副产品分录第%1$s行,生效日期“%2$s”应小于等于失效日期“%3$s”。",
                                                    "BOMSubmitValidator_47", "bd-mpdm-opplugin", new Object[0]),
                                            i + 1, sdf.format(copentryvaliddate), sdf.format(copentryinvaliddate)));
                            continue;
                        }
                        // 产品类型
                        String copentrytype = DynamicObjDataUtil.getDynamicObjectStringData(copentry, "copentrytype");
                        // Only a null type fails; an empty string passes this check.
                        if (copentrytype == null) {
                            this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("联副产品分录第%1$s行,请填写“产品类型”。", "BOMSubmitValidator_48",
                                            "bd-mpdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                        // 物料编码
                        DynamicObject copentrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentrymaterial");
                        if (copentrymaterial == null) {
                            this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("联副产品分录第%1$s行,请填写“物料编码”。", "BOMSubmitValidator_49",
                                            "bd-mpdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                        // A co-product may not be the BOM's own product; this compares the
                        // materials' own keys, not their masters.
                        if (copentrymaterial.getPkValue().equals(material.getPkValue())) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("联副产品分录第%1$s行,物料编码“%2$s”与“产品编码”重复。",
                                                    "BOMSubmitValidator_50", "bd-mpdm-opplugin", new Object[0]),
                                            i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            continue;
                        }

                        Object copentrymaterialMaster =
                                DynamicObjDataUtil.getDynamicObjectData(copentrymaterial, MASTERID);
                        // When the master object is present it supplies the base unit; otherwise
                        // the row's own material does.
                        DynamicObject copentrymaterialObj = copentrymaterial;
                        // 该产品的主档ID
                        if (copentrymaterialMaster instanceof DynamicObject) {
                            copentrymaterialObj = (DynamicObject) copentrymaterialMaster;
                        }
                        // 计量单位
                        DynamicObject copunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryunit");
                        // 物料基本单位
                        DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentrymaterialObj,
                                "baseunit");
                        // 分录计量单位为空，获取物料基本单位自动反写
                        if (copunit == null) {
                            // A missing row unit is filled with the base unit and written back
                            // into the row, so the comparison below then matches and the row is
                            // saved with that unit.
                            copunit = baseunit;
                            copentry.set("copentryunit", copunit);
                        }
                        // 如果分录计量单位和基本单位不一致。
                        if (!copunit.getPkValue().equals(baseunit.getPkValue())) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("联副产品分录第%1$s行,物料编码“%2$s”不存在计量单位“%3$s”。",
                                                    "BOMSubmitValidator_51", "bd-mpdm-opplugin", new Object[0]),
                                            i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
                                            DynamicObjDataUtil.getDynamicObjectStringData(copunit, NAME)));
                            continue;
                        }

                        // 版本号
                        DynamicObject copentryversion =
                                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryversion");
                        // A row without a version, or whose version has no material, passes its
                        // last check and the loop moves on.
                        if (copentryversion == null) {
                            continue;
                        }
                        DynamicObject entryversionMaterial =
                                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentryversion, "material");
                        if (entryversionMaterial == null) {
                            continue;
                        }
                        // The master key is resolved as in the header: the object's key if
                        // masterid is an object, otherwise the material's own key.
                        if (copentrymaterialMaster instanceof DynamicObject) {
                            copentrymaterialMaster = ((DynamicObject) copentrymaterialMaster).getPkValue();
                        } else {
                            copentrymaterialMaster = copentrymaterial.getPkValue();
                        }

                        // A mismatch is the row's final check, so no continue is needed after the
                        // message.
                        if (copentrymaterialMaster == null
                                || (!copentrymaterialMaster.equals(entryversionMaterial.getPkValue()))) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("联副产品分录第%1$s行,物料编码“%2$s”不存在版本号“%3$s”。",
                                                    "BOMSubmitValidator_52", "bd-mpdm-opplugin", new Object[0]),
                                            i + 1,
                                            DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
                                            DynamicObjDataUtil.getDynamicObjectStringData(copentryversion, NAME)
                                    ));
                        }
                    }
                }
                // 组件分录
                this.entryValidate(bom, obj, material, sdf);


            }
        }

    }

    /**
     * Checks each component row of the entry collection and derives its quantity; an absent or
     * empty collection produces one message for the whole document. The caller must pass the
     * product already chosen during header checks and the formatter used for date messages.
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj, DynamicObject material, SimpleDateFormat sdf) {
        // 如果分录为空，则返回：分录不能为空
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");

        DynamicObjectCollection entrys = null;
        // entry counts only when it is a collection; anything else goes to the empty branch.
        if (entryObj instanceof DynamicObjectCollection) {
            entrys = (DynamicObjectCollection) entryObj;
        }
        if (entrys != null && entrys.isEmpty() == false) {
            // Row checks run in this order: dates, required component, bomVerValidate, ratio,
            // unit, quantity, stepped rules, setup sum. Each failure uses continue, so later
            // checks, and for early failures the quantity write-back, are skipped for that row.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // 生效日期
                Date entryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryvaliddate");
                // 失效日期
                Date entryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryinvaliddate");
                // 生效日期应小于等于失效日期
                if (entryvaliddate != null && entryinvaliddate != null && entryvaliddate.after(entryinvaliddate)) {
                    this.addErrorMessage(obj,
                            String.format(
                                    ResManager.loadKDString("组件分录第%1$s行,生效日期“%2$s”应小于等于失效日期“%3$s”。",
                                            "BOMSubmitValidator_54", "bd-mpdm-opplugin", new Object[0]),
                                    i + 1, sdf.format(entryvaliddate), sdf.format(entryinvaliddate)));
                    continue;
                }

                // 组件子件编码
                DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");

                // As in the header, an entrymaterialid property, when the row type declares it,
                // overrides entrymaterial.
                if(entry.getDataEntityType().getProperties().containsKey("entrymaterialid")){
                    entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                }
                String entryType = entry.getString("entrytype");
                // A component material is required only for entry type A; other types may leave it
                // empty, and they then skip the material and version check.
                if (entrymaterial == null && "A".equals(entryType)) {
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("组件分录第%1$s行,请填写“组件编码”。", "BOMSubmitValidator_55", "bd-mpdm-opplugin",
                                    new Object[0]), i + 1));
                    continue;
                }
                // 校验组件编码及版本号
                if (null != entrymaterial) {
                    // bomVerValidate has already added its message whenever it returns false.
                    if (!this.bomVerValidate(obj, material, entrymaterial, entry, i, entryType)) {
                        continue;
                    }
                }
                // qtyentry and setupentry are read straight from the row rather than through the
                // helper, and either may be null.
                DynamicObjectCollection qtyentry = entry.getDynamicObjectCollection("qtyentry");
                // 安装位置
                DynamicObjectCollection setupentry = entry.getDynamicObjectCollection("setupentry");
                // 用量类型
                String entryqtytype = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
                BigDecimal entryqtydenominator =
                        DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtydenominator");
                BigDecimal entryqtynumerator =
                        DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtynumerator");
                // 损耗率
                BigDecimal entryscraprate = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryscraprate");

                // A missing numerator or denominator becomes 1 and is written back to the row, so
                // an empty ratio gives a quantity of 1. A zero denominator is a row error.
                if (entryqtydenominator == null) {
                    entryqtydenominator = BIGDECIMAL_ONE;
                    entry.set("entryqtydenominator", entryqtydenominator);
                }
                // signum treats zero at any scale as zero, so 0.00 also fails; a negative
                // denominator passes this check.
                if (entryqtydenominator.signum() == 0) {
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("组件分录第%1$s行,“用量分母”不能为0。", "BOMSubmitValidator_63", "bd-mpdm-opplugin",
                                    new Object[0]), i + 1));
                    continue;
                }
                if (entryqtynumerator == null) {
                    entryqtynumerator = BIGDECIMAL_ONE;
                    entry.set("entryqtynumerator", entryqtynumerator);
                }
                // The row unit supplies both the scale and the rounding rule for the computed
                // quantity, so a row without one gets no quantity written.
                DynamicObject unit = (DynamicObject) entry.get("entryunit");
                // 用量单位为空，报错：用量单位不能为空
                if (unit == null) {
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("组件明细第%1$s行分录，“计量单位”不能为空。", "BOMSubmitValidator_62", "bd-mpdm-opplugin",
                                    new Object[0]), i + 1));
                    continue;
                }
                String precisionaccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                // Rounding defaults to UP; precisionaccount 1 selects HALF_UP and 2 selects DOWN,
                // and any other value keeps UP.
                RoundingMode mode = RoundingMode.UP;
                // 标准四舍五入
                if ("1".equals(precisionaccount)) {
                    mode = RoundingMode.HALF_UP;
                }
                // 舍去
                if ("2".equals(precisionaccount)) {
                    mode = RoundingMode.DOWN;
                }
                // The quantity is the numerator divided by the denominator at the unit's
                // precision. Example: numerator 1, denominator 3 and precision 2 give 0.34 with
                // UP, and 0.33 with HALF_UP or DOWN.
                BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, precision, mode);
                // The computed value replaces any quantity already on the row and is written
                // before the stepped and setup checks, so rows that fail those checks still keep
                // it.
                entry.set("entryqty", entryqty);

                // A blank type or B skips the stepped rules, C is the only type with rules in this
                // block, and other values pass.
                if (StringUtils.isNotBlank(entryqtytype) && !"B".equalsIgnoreCase(entryqtytype)) {
                    // 如果规则阶梯用量，判断是否录入阶梯用量分录
                    if ("C".equalsIgnoreCase(entryqtytype)) {
                        // Type C needs at least one stepped quantity row and no setup rows, so a
                        // type C row that passes never reaches the setup sum below.
                        if (qtyentry == null || qtyentry.size() <= 0) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("组件分录第%1$s行,用量类型为阶梯时,阶梯用量分录不能为空。",
                                                    "BOMSubmitValidator_58", "bd-mpdm-opplugin", new Object[0]),
                                            i + 1));
                            continue;
                        }
                        // 且安装位置分录不能录入
                        if (setupentry != null && setupentry.size() > 0) {
                            this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("组件分录第%1$s行,用量类型为阶梯时,安装位置分录不能录入。", "BOMSubmitValidator_59",
                                            "bd-mpdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                    }
                }

                // The setup quantities may add up to the row quantity but not exceed it; compareTo
                // ignores scale. Example: with a quantity of 0.34, setup rows of 0.2 and 0.14 sum
                // to 0.34 and pass, while 0.2 and 0.2 give 0.40 and fail.
                if (setupentry != null && setupentry.isEmpty() == false) {
                    BigDecimal entrySumQty = BigDecimal.ZERO;
                    // 安装位置数量
                    BigDecimal qty;
                    for (DynamicObject setup : setupentry) {
                        qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(setup, "setupentryqty");
                        entrySumQty = entrySumQty.add(qty);
                    }
                    // 安装位置数量之和大于总数量
                    if (entrySumQty.compareTo(entryqty) > 0) {
                        this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("组件分录第%1$s行,安装位置数量之和大于总数量。", "BOMSubmitValidator_60",
                                        "bd-mpdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                }
            }
        } else {
            // The only message for a document with no component rows; no row checks run.
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录不能为空。", "BOMSubmitValidator_38", "bd-mpdm-opplugin", new Object[0])));
        }
    }

    // 校验版本号
    private boolean bomVerValidate(ExtendedDataEntity obj, DynamicObject material, DynamicObject entrymaterial, DynamicObject entry, int i, String entryType) {
        // Returns true when the row may go on to its quantity checks, and false after adding a
        // message; type B rows pass with no check at all, even when the component equals the
        // product.
        if ("B".equals(entryType)) {
            return true;
        }
        // 该产品的主档ID
        Object entrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(entrymaterial, MASTERID);
        // The master key is resolved here before the duplicate check, from the masterid object's
        // key or else the component's own key.
        if (entrymaterialMaster instanceof DynamicObject) {
            entrymaterialMaster = ((DynamicObject) entrymaterialMaster).getPkValue();
        } else {
            entrymaterialMaster = entrymaterial.getPkValue();
        }
        // 当分录编码与父项BOM上的产品编码一致时校验
        if (entrymaterial != null && entrymaterial.getPkValue().equals(material.getPkValue())) {
            this.addErrorMessage(obj, String.format(
                    ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”与“产品编码”重复。", "BOMSubmitValidator_56",
                            "bd-mpdm-opplugin", new Object[0]),
                    i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)
            ));
            return false;
        }

        // 版本号
        DynamicObject entryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryversion");
        // With no version, or a version that has no material, there is nothing to compare, so the
        // row passes.
        if (entryversion == null) {
            return true;
        }

        DynamicObject entryversionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion, MATERIAL);
        if (entryversionMaterial == null) {
            return true;
        }

        // Example: a component whose masterid object has key 7 fails against a version whose
        // material key is 8, and passes against 7.
        if (entrymaterialMaster == null
                || (!entrymaterialMaster.equals(entryversionMaterial.getPkValue()))) {
            this.addErrorMessage(obj, String.format(
                    ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”不存在版本号“%3$s”。", "BOMSubmitValidator_57",
                            "bd-mpdm-opplugin", new Object[0]),
                    i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER),
                    DynamicObjDataUtil.getDynamicObjectStringData(entryversion, NAME)
            ));
            return false;
        }

        return true;
    }
}

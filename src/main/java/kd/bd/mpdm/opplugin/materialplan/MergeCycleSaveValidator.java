/*
 * Checks, for each cycle record whose unit is not "D" (any case), that every entry row's merge
 * date falls within that row's start and end dates, ends included. Errors cite the row's 1-based
 * position after sorting by seq.
 */
package kd.bd.mpdm.opplugin.materialplan;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 周期区间合并保存校验器
 **/
public class MergeCycleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject baseData = dataEntity.getDataEntity();
            //若周期单位为"天"，只需要单条数据则不需要校验
            String cycleunit = baseData.getString("cycleunit");
            if ("D".equalsIgnoreCase(cycleunit)) {
                continue;
            }
            //区间合并日期需在"开始日期""结束日期"区间内
            DynamicObjectCollection entrys = baseData.getDynamicObjectCollection("entryentity");
            //排序
            entrys.sort(Comparator.comparingInt(o -> o.getInt("seq")));
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Date entrystartdate = entry.getDate("entrystartdate");
                Date entryenddate = entry.getDate("entryenddate");
                Date entrymergedate = entry.getDate("entrymergedate");
                // A merge date equal to the start or the end date passes, and only dates strictly
                // outside the range are reported.
                if (entrymergedate.compareTo(entryenddate) > 0 ||
                        entrymergedate.compareTo(entrystartdate) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，区间合并日期不在区间范围内。", "MergeCycleSaveValidator_0", "bd-mpdm-opplugin"), i + 1));
                }
            }
        }
    }
}

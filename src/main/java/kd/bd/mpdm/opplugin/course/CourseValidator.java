/*
 * Rejects courses during save, submit and audit when retraining or exam settings are incomplete,
 * or when the stage hours don't add up to the course's total hours. Each course in the batch goes
 * through the retraining fields (only when retraining is on), then each stage that requires an
 * exam, then the sum of stage hours. The first failing check adds one error and jumps to the next
 * course through the labelled continue. Other operation keys pass with no checks.
 */
package kd.bd.mpdm.opplugin.course;

import java.math.BigDecimal;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 课程保存、提交、审核校验器
 */
public class CourseValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();

        // The validator may run for other operations too; only these three keys trigger any check.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            {

                ExtendedDataEntity[] dataEntities = getDataEntities();
                // The label lets the inner stage loop skip the rest of the current course after
                // its first error.
                courses:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject billObj = dataEntity.getDataEntity();
                    //是否开启复训
                    String retrainingCourse = DynamicObjDataUtil.getDynamicObjectStringData(dataEntity.getDataEntity(), "retrainingcourse");
                    //课时
                    BigDecimal classHour = DynamicObjDataUtil.getDynamicObjectBigDecimalData(dataEntity.getDataEntity(), "classhour");
                    // The flag is compared as the string "true"; any other value skips all three
                    // retraining checks.
                    if ("true".equals(retrainingCourse)) {
                        //复训周期
                        BigDecimal retrainingCycles = DynamicObjDataUtil.getDynamicObjectBigDecimalData(dataEntity.getDataEntity(), "retrainingcycle");
                        // A zero cycle counts as not filled in. Each error ends the checks of this
                        // course, so it gets one error, and the next course in the batch is checked.
                        if (retrainingCycles.compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("请按要求填写“复训周期”。", "CourseValidator_0", "bd-mpdm-opplugin"));
                            continue courses;
                        }
                        //周期单位
                        String cycleunit = DynamicObjDataUtil.getDynamicObjectStringData(dataEntity.getDataEntity(), "cycleunit");
                        // An empty unit counts as not filled in.
                        if (cycleunit.isEmpty()) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("请按要求填写“周期单位”。", "CourseValidator_1", "bd-mpdm-opplugin"));
                            continue courses;
                        }
                        //复训课程
                        DynamicObjectCollection inventory = billObj.getDynamicObjectCollection("courseinventory");
                        // An empty retraining course list fails, even when the cycle and unit are
                        // set.
                        if (inventory.size() == 0) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("复训课程开启后，复训课程清单应至少有1项课程。", "CourseValidator_2", "bd-mpdm-opplugin"));
                            continue courses;
                        }
                    }
                    //循环遍历课程阶段
                    int i = 0;
                    // i counts stage rows from 1, matching the row number the user sees in the
                    // messages.
                    DynamicObjectCollection stageEntitys = billObj.getDynamicObjectCollection("coursestage");
                    for (DynamicObject stageEntity : stageEntitys) {
                        String exam = DynamicObjDataUtil.getDynamicObjectStringData(stageEntity, "exam");
                        i++;
                        //是否需要考试
                        if ("true".equals(exam)) {
                            //题目数（道）
                            BigDecimal topicAmount = stageEntity.getBigDecimal("topicamountqty");
                            //及格线（分）
                            BigDecimal passingScores = stageEntity.getBigDecimal("passingscores");
                            //考试时长（分钟）
                            BigDecimal examTimes = stageEntity.getBigDecimal("examtimes");
                            // A zero count counts as not filled in; the three exam fields are
                            // checked in this order and only the first missing one is reported.
                            if (topicAmount.compareTo(BigDecimal.ZERO) == 0) {
                                // %1$s refers to the first argument at both places, so the message
                                // shows row i twice.
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“题目数（道）”。", "CourseValidator_3", "bd-mpdm-opplugin"), i));
                                continue courses;
                            }
                            if (passingScores.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“及格线（分）”。", "CourseValidator_4", "bd-mpdm-opplugin"), i, i + 1));
                                continue courses;
                            }
                            if (examTimes.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“考试时长（分钟）”。", "CourseValidator_5", "bd-mpdm-opplugin"), i));
                                continue courses;
                            }
                        }
                    }

                    //课程阶段课时汇总
                    BigDecimal classTime = new BigDecimal("0");
                    //课程阶段
                    DynamicObjectCollection stages = billObj.getDynamicObjectCollection("coursestage");
                    // Hours from every stage are added, including stages without an exam; e.g.
                    // stages of 2 and 3.5 hours give 5.5.
                    for (DynamicObject stage : stages) {
                        BigDecimal stageClassHour = stage.getBigDecimal("stageclasshour");
                        classTime = classTime.add(stageClassHour);
                    }
                    // compareTo ignores scale, so a total of 5.5 matches a sum of 5.50, while a
                    // total of 6 against 5.5 fails.
                    if(classHour.compareTo(classTime)!=0){
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("阶段课时数之和必须等于总课时数。", "CourseValidator_6", "bd-mpdm-opplugin"));
                        continue courses;
                    }
                }
            }
        }
    }
}

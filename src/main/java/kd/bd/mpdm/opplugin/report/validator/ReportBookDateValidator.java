/*
 * Checks each report bill's book date against its report date (the adjust date for
 * sfc_reportresource_adjust) and against its accounting org's close date. Each failure adds an
 * error to that bill. On submit, autoSetBookDate may first move the book date past the close date,
 * so the checks see the adjusted value. Close dates are looked up once per org id and reused
 * across the batch.
 */
package kd.bd.mpdm.opplugin.report.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description //汇报单记账日期校验
 */
public class ReportBookDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // A cache keyed by org id. A null close date is stored but reads as a miss, so it is
        // looked up again for the next bill of that org.
        Map<Long, Date> closeDateMap = new HashMap<>(16);
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Date closeDate = closeDateMap.get(obj.getDynamicObject("org").getLong("id"));
            if (closeDate == null) {
                closeDate = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
                closeDateMap.put(obj.getDynamicObject("org").getLong("id"), closeDate);
            }
            // The book date is adjusted before it is read below, so the checks see the value set
            // here.
            if ("submit".equals(operate)) {
                this.autoSetBookDate(obj, closeDate);
            }
            Date bookDate = obj.getDate("bookdate");
            String name = ResManager.loadKDString("汇报", "ReportBookDateValidator_4", "bd-mpdm-opplugin", new Object[0]);
            Date reportDate;
            if ("sfc_reportresource_adjust".equals(this.entityKey)) {
                reportDate = obj.getDate("adjustdate");
                name = ResManager.loadKDString("调整", "ReportBookDateValidator_5", "bd-mpdm-opplugin", new Object[0]);
            } else {
                reportDate = obj.getDate("reportdate");
            }

            // When either date is missing, the bill gets neither check.
            if (bookDate != null && reportDate != null) {
                // The check fails only when the book date is strictly earlier than the report date
                // as normalized by DateUtils.getShortDate.
                if (bookDate.compareTo(DateUtils.getShortDate(reportDate)) < 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("当前记账日期（%1$s）小于%2$s日期（%3$s），%4$s失败，请修改记账日期。", "ReportBookDateValidator_6", "bd-mpdm-opplugin", new Object[0]),
                            new Object[] { DateUtils.transDate(bookDate), name, DateUtils.transDate(reportDate), OperateEnum.getValue(operate) }));
                }

                // A book date equal to the close date also fails, since it must be strictly after
                // it.
                if (closeDate != null && bookDate.compareTo(closeDate) <= 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("当前记账日期（%1$s）小于等于关账日期（%2$s），%3$s失败，请修改记账日期。", "ReportBookDateValidator_7", "bd-mpdm-opplugin", new Object[0]),
                            new Object[] { DateUtils.transDate(bookDate), DateUtils.transDate(closeDate), OperateEnum.getValue(operate) }));
                }
            }
        }
    }

    /**
     * When the close date is known, INV0008 is enabled and the book date is before close date + 1
     * day, the book date is moved to close date + 1. With close date D, a book date of D becomes
     * D+1.
     */
    private void autoSetBookDate(DynamicObject bill, Date closeDate) {
        String entityTypeName = bill.getDataEntityType().getName();

        Date bookDate = bill.getDate("bookdate");
        if (closeDate != null) {
            boolean bizDateEqualsBookDate = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
            boolean autoCalBookDateByCloseDate = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0008");
            //月结日期 +1
            closeDate = DateUtils.getAddDate(closeDate, 1);
            //满足是否根据月结日期计算入账日期，并且记账日期小于月结日期+1
            if (autoCalBookDateByCloseDate && bookDate != null && bookDate.before(closeDate)) {
                bill.set("bookdate", DateUtils.getShortDate(closeDate));
                // With INV0004 also enabled, the business date is set to close date + 1 without
                // getShortDate, unlike bookdate.
                if (bizDateEqualsBookDate) {
                    // The entity name is taken from the bill itself, while validate uses
                    // this.entityKey for the same choice.
                    String bizDate = "sfc_reportresource_adjust".equals(entityTypeName) ? "adjustdate" : "reportdate";
                    bill.set(bizDate, closeDate);
                }
            }
        }
    }
}

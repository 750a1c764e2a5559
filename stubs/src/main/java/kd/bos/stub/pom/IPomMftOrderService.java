package kd.bos.stub.pom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the production application's order service (mmc/pom IPomMftOrderService): before an
 * operation plan is unaudited, its order line (mftentryseq) must be in business status normal (A).
 */
public class IPomMftOrderService {

    /** The reasons the plan cannot be unaudited; empty when it can. */
    public List<String> mftOrderBizstatus(DynamicObject plan, String entity) {
        List<String> errors = new ArrayList<>();
        DynamicObject line = plan.getDynamicObject("mftentryseq");
        if (line != null && !"A".equals(line.getString("bizstatus"))) {
            errors.add(String.format("工序计划%1$s的工单行业务状态不为正常，不能反审核。", plan.getString("billno")));
        }
        return errors;
    }
}

/*
 * Sets the apply department on each converted target bill after field mapping. Of the current
 * user's departments, only those related to the bill's organisation are kept, with main-post
 * departments placed ahead of part-time ones. The first remaining department is used, and the
 * field is cleared when none remains.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 转换时根据当前用户所在部门设置申请部门
 */
public class StockBotpSetApplyDeptPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //默认使用当前用户部门
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            // Null entries in the result are skipped.
            if (entity != null) {
                DynamicObject obj = entity.getDataEntity();
                applyUserInit(obj);
            }
        }
    }

    private void applyUserInit(DynamicObject obj) {
        DynamicObject applyOrg = obj.getDynamicObject("org");
        // A bill without an org is left with whatever applydept field mapping gave it.
        if (applyOrg == null) {
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper
                .loadSingleFromCache("bos_user", new QFilter[]{qFilter});

        // The same current user applies to every bill; only the org differs.
        List<DynamicObject> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        // Index 0 holds a main-post department when the user has one that qualifies; otherwise it
        // holds a part-time department.
        if (CollectionUtils.isNotEmpty(union)) {
            obj.set("applydept", union.get(0));
        } else {
            obj.set("applydept", null);
        }
    }

    /**
     * 取用户所在部门中属于组织关系部门的部分，主任职部门排在前面
     */
    private List<DynamicObject> getUserDeptAndOrgDeptUnion(DynamicObject applyUser,
                                                           DynamicObject applyOrg) {
        // 取组织关系中的所有部门
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(
                Collections.singletonList(((Long) applyOrg.getPkValue())), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        // 按照兼职与主任职的情况进行填充
        List<DynamicObject> depts = new ArrayList<DynamicObject>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if (dpt == null) {

                continue;
            }
            Long id = dpt.getLong("id"); // 获取部门id
            // When the org has no related departments, every department of the user qualifies.
            if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
                if (isPartJob) {
                    depts.add(dpt); // 兼职放置到集合尾部
                } else {
                    // 主任职放置到集合头部
                    depts.add(0, dpt);
                }
            }
        }
        return depts;
    }
}

package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：自动带出生产版本前，按工单分录修改查询参数
 */
public interface IAutoSetManuVersionParamEntryExt {

    /**
     * @param paramMap   该分录的生产版本查询参数
     * @param orderEntry 工单分录
     */
    void setFilterManuVersionEntryParam(Map<String, Object> paramMap, DynamicObject orderEntry);
}

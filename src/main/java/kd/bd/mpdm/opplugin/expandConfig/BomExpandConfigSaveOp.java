/*
 * Adds four entry fields (purpose, BOM type, config type and priority) to the fields loaded for
 * the BOM expand config operation, so the plugins and validators of that operation can read them
 * from the entry rows.
 */
package kd.bd.mpdm.opplugin.expandConfig;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 单据保存前获取FieldKeys
 *
 * @Description: BOM展开配置 操作插件
 */
public class BomExpandConfigSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 单据保存前获取FieldKeys
     *
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.purpose");
        e.getFieldKeys().add("entryentity.bomtype");
        e.getFieldKeys().add("entryentity.configtype");
        e.getFieldKeys().add("entryentity.priority");
    }
}

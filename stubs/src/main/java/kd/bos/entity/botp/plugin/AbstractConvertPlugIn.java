package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * Stand-in for the platform: the base of convert (push) plug-ins. The convert sets the target
 * entity type and the option before the first event, then calls the events in its order: after
 * field mapping, after convert.
 */
public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    private OperateOption option;

    /** Called by the convert before the first event. */
    public void initialize(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}

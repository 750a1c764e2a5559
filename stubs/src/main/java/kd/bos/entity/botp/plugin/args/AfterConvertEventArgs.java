package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/**
 * Stand-in for the platform: the target bills of a convert at the end of the convert.
 */
public class AfterConvertEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}

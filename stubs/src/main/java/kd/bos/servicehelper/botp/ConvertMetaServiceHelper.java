package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Stand-in for the platform: resolves a link table id to its entity.
 */
public class ConvertMetaServiceHelper {

    public static TableDefine loadTableDefine(long tableId) {
        return TableDefine.of(tableId);
    }
}

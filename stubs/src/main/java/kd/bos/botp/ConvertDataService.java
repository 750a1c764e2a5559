package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Stand-in for the platform: reads convert data; resolves a link table id to its entity.
 */
public class ConvertDataService {

    public TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }
}

/*
 * Immutable pair of a bill and its selected rows; the constructor keeps the list reference it is
 * given, so later changes by the caller show through getRows.
 */
package kd.bd.mpdm.common.mftorder.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据与其选中行
 */
public class FormMapInfo {

    private final DynamicObject bills;

    private final List<ModTimeRowInfo> rows;

    public FormMapInfo(DynamicObject bills, List<ModTimeRowInfo> rows) {
        this.bills = bills;
        this.rows = rows;
    }

    public DynamicObject getBills() {
        return bills;
    }

    public List<ModTimeRowInfo> getRows() {
        return rows;
    }
}

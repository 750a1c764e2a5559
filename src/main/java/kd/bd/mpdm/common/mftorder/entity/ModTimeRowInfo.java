/*
 * Mutable value of one selected row, built through setters. Identity covers only the bill key and
 * the entry key, so the same row is recognised whatever its sequence number.
 */
package kd.bd.mpdm.common.mftorder.entity;

import java.util.Objects;

/**
 * 修改时间的选中行：单据主键、单据分录主键（文本）与分录序号（从 0 起）。同一单据同一分录为同一行。
 */
public class ModTimeRowInfo {

    private String pkValue;

    private String entryId;

    private int seq;

    public String getPkValue() {
        return pkValue;
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean equals(Object o) {
        // seq is left out on purpose, so two rows differing only in seq are equal and collapse in
        // a HashSet; null keys compare via Objects.equals.
        return o instanceof ModTimeRowInfo && Objects.equals(pkValue, ((ModTimeRowInfo) o).pkValue)
                && Objects.equals(entryId, ((ModTimeRowInfo) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pkValue, entryId);
    }
}

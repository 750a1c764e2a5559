package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform: rows in memory, read once by iteration.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;

    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    public boolean isEmpty() {
        return next >= rows.size();
    }

    /** The first n rows not yet read. */
    public DataSet top(int n) {
        return new DataSet(rows.subList(next, Math.min(rows.size(), next + n)));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}

package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** The rows not yet read of this set, then those of the other. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows.subList(next, rows.size()));
        all.addAll(other.rows.subList(other.next, other.rows.size()));
        return new DataSet(all);
    }

    private static final Pattern GREATER = Pattern.compile("\\s*(\\w+)\\s*>\\s*(\\w+)\\s*");

    /**
     * The rows not yet read that meet the comparison "a > b"; each side is a named parameter, a
     * column or a number, compared as numbers.
     */
    public DataSet filter(String expression, Map<String, Object> params) {
        Matcher m = GREATER.matcher(expression);
        if (!m.matches()) {
            throw new UnsupportedOperationException("DataSet filter " + expression);
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(next, rows.size())) {
            BigDecimal a = operand(m.group(1), row, params);
            BigDecimal b = operand(m.group(2), row, params);
            if (a != null && b != null && a.compareTo(b) > 0) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    private static BigDecimal operand(String name, Map<String, Object> row, Map<String, Object> params) {
        Object value = params != null && params.containsKey(name) ? params.get(name)
                : row.containsKey(name) ? row.get(name) : name;
        String text = value == null ? "" : value.toString().trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}

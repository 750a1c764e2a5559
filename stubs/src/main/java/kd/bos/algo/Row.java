package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the platform: one row of a data set, its values by column name (alias, path as
 * written, or SQL column label in lower case).
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        return values.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}

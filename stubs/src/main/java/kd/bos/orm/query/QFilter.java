package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: a condition on a property path ("=", "!=", "<>", "in", is not null),
 * with conditions joined by and. The store evaluates it on its records: a path through an entry
 * matches when any of its rows matches. Values compare loosely: numbers by value, a record by its
 * id, a character or boolean by its text ("1"/"0" for booleans).
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Evaluates the filter; valuesOf gives the values of a path on the record being tested.
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean match = valuesOf.apply(property).stream().anyMatch(this::matches);
        return match && ands.stream().allMatch(f -> f.test(valuesOf));
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            case "is not null":
                return actual != null;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof String && ("true".equals(v) || "false".equals(v))) {
            return "true".equals(v) ? "1" : "0";
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }
}

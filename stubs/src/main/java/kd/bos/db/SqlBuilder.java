package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform: SQL text with its "?" parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends " IN (?,?,...)" after the text, one parameter a value. */
    public SqlBuilder appendIn(String text, Collection<?> values) {
        sql.append(text).append(" IN (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(")");
        params.addAll(values);
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        return appendIn(text, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

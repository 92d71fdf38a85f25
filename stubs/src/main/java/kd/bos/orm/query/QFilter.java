/*
 * Stand-in for the host platform: a query filter on entity properties (dotted paths through entries
 * and references), combined with and/or, turned into SQL with parameters by the stand-in's ORM.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return add("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return add("OR", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter add(String junction, QFilter filter) {
        if (filter != null) {
            nested.add(new Object[]{junction, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL of this filter: columns from the resolver, values appended to params. */
    public String toSql(Function<String, String> resolver, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(resolver, params));
        for (Object[] n : nested) {
            sql.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(resolver, params));
        }
        return sql.append(')').toString();
    }

    private String own(Function<String, String> resolver, List<Object> params) {
        String column = property.matches("-?\\d+") ? property : resolver.apply(property);
        switch (cp) {
            case "is null":
            case "is not null":
                return column + " " + cp;
            case "in":
            case "not in": {
                List<Object> items = values(value);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object item : items) {
                    marks.append(marks.length() == 0 ? "?" : ",?");
                    params.add(jdbcValue(item));
                }
                return column + " " + cp + " (" + marks + ")";
            }
            default:
                params.add(jdbcValue(value));
                return column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** The value as the stand-in's tables store it (booleans as '1'/'0'). */
    public static Object jdbcValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** The filter as an expression a DataSet can filter on: name op value, text quoted. */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql = toSql(p -> p, params);
        StringBuilder text = new StringBuilder();
        int at = 0;
        for (Object param : params) {
            int mark = sql.indexOf('?', at);
            text.append(sql, at, mark).append(literal(param));
            at = mark + 1;
        }
        return text.append(sql.substring(at)).toString();
    }

    private static String literal(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        return value == null ? "null" : "'" + value.toString().replace("'", "''") + "'";
    }
}

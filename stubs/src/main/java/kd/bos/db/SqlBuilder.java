/* Stand-in for the host platform: builds a SQL statement with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        if (values.length == 0) {
            sql.append(" 1=0 ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (").append("?,".repeat(values.length - 1)).append("?) ");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

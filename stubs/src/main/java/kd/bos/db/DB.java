/* Stand-in for the host platform: runs the project's own SQL, as written, on the H2 database. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSQL(), builder.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * The algo key and route are ignored, unlike the platform, where the route chooses the
     * database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Store.query(sql, params, names);
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), typeOf(rows, i));
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    /**
     * Types a column by its first non-null value, or as text if there is none, unlike the
     * platform, which takes column types from the query's metadata.
     */
    private static DataType typeOf(List<Object[]> rows, int column) {
        for (Object[] row : rows) {
            Object v = row[column];
            if (v instanceof Long) {
                return DataType.LongType;
            } else if (v instanceof Integer) {
                return DataType.IntegerType;
            } else if (v instanceof java.math.BigDecimal) {
                return DataType.BigDecimalType;
            } else if (v instanceof java.util.Date) {
                return DataType.TimestampType;
            } else if (v instanceof Boolean) {
                return DataType.BooleanType;
            } else if (v != null) {
                return DataType.StringType;
            }
        }
        return DataType.StringType;
    }
}
